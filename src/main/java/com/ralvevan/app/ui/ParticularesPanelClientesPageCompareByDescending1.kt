package com.ralvevan.app.ui

import com.google.firebase.firestore.DocumentSnapshot

class ParticularesPanelClientesPageCompareByDescending1<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Operands are swapped so more corridas sort first; a missing count compares as 0.
        val aValue = (b as DocumentSnapshot).getLong("corridas") ?: 0L
        val bValue = (a as DocumentSnapshot).getLong("corridas") ?: 0L
        return compareValues(aValue, bValue)
    }
}
