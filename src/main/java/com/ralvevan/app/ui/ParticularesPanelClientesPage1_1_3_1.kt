package com.ralvevan.app.ui

import com.google.firebase.firestore.DocumentSnapshot

internal class ParticularesPanelClientesPage1_1_3_1(
    private val `$d`: DocumentSnapshot
) : Function0<Unit> {
    override fun invoke() {
        // Deletes the whole Firestore document behind this snapshot; the result is not awaited.
        `$d`.reference.delete()
    }
}
