package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets ocluLatXMax as given; no bound is enforced against the other filter fields.
 */
internal class FiltrosOcluLatXMax(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        ocluLatXMax = v
    )
}
