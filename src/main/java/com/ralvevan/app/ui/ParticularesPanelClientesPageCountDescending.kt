/*
 * Orders map entries by their Int value, highest first, because the arguments are swapped.
 */
package com.ralvevan.app.ui

class ParticularesPanelClientesPageCountDescending<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, *>).value as Int, (a as Map.Entry<*, *>).value as Int)
}
