package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets overtakeMin as given, with no clamp and no check against other thresholds.
 */
internal class FiltrosOvertakeMin(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        overtakeMin = v
    )
}
