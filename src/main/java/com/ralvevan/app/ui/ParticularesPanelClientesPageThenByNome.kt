/*
 * Tie-breaking comparator: the first comparator's result wins unless it is zero, then
 * DocumentSnapshots are compared by their "nome" field, with a missing nome treated as "".
 */
package com.ralvevan.app.ui

import com.google.firebase.firestore.DocumentSnapshot

class ParticularesPanelClientesPageThenByNome<T>(
    private val first: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = first.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as DocumentSnapshot).getString("nome") ?: "", (b as DocumentSnapshot).getString("nome") ?: "")
        }
    }
}
