package com.ralvevan.app.ui

import kotlin.collections.Grouping

class ParticularesPanelClientesPageGroupingBy1(
    private val `$this_groupingBy`: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = `$this_groupingBy`.iterator()

    /**
     * Each string is its own key, so equal strings share one group.
     */
    override fun keyOf(element: String): String = element
}
