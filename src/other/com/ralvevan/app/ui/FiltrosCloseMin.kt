package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets closeMin as given, with no clamp and no check against other thresholds.
 */
internal class FiltrosCloseMin(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        closeMin = v
    )
}
