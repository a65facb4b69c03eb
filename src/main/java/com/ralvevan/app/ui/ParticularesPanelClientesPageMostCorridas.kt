package com.ralvevan.app.ui

import com.google.firebase.firestore.DocumentSnapshot

class ParticularesPanelClientesPageMostCorridas<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Operands are swapped so more corridas sort first; a missing count compares as 0.
        val bCorridas = (b as DocumentSnapshot).getLong("corridas") ?: 0L
        val aCorridas = (a as DocumentSnapshot).getLong("corridas") ?: 0L
        return compareValues(bCorridas, aCorridas)
    }
}
