/*
 * Groups strings by themselves, so counting per key tallies duplicates, e.g. ["a","b","a"] gives
 * a=2, b=1.
 */
package com.ralvevan.app.ui

import kotlin.collections.Grouping

class ParticularesPanelClientesPageGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
