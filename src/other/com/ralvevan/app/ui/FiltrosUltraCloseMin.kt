package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets ultraCloseMin alone, so it can end up above ultraCloseMax.
 */
internal class FiltrosUltraCloseMin(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        ultraCloseMin = v
    )
}
