/*
 * Comparator that sorts map entries by their Int value, with the largest first.
 */
package com.ralvevan.app.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Ordem decrescente pelo valor da entrada. */
class MainActivityMetaCardComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Passing b before a reverses the order. Entries with a null value sort last, and anything
        // that isn't a Map.Entry with an Int value throws ClassCastException.
        return compareValues((b as Map.Entry<*, *>).value as Int?, (a as Map.Entry<*, *>).value as Int?)
    }
}
