/*
 * Deferred action that deletes the snapshot's Firestore document when invoked; the returned Task
 * is ignored here.
 */
package com.ralvevan.app.ui

import com.google.firebase.firestore.DocumentSnapshot

internal class ParticularesPanelClientesPageDelete(
    private val doc: DocumentSnapshot
) : Function0<Unit> {
    override fun invoke() {
        doc.reference.delete()
    }
}
