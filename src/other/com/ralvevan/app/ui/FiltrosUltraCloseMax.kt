package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets ultraCloseMax alone, so it can end up below ultraCloseMin.
 */
internal class FiltrosUltraCloseMax(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        ultraCloseMax = v
    )
}
