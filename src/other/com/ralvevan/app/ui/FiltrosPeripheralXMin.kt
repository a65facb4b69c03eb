package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet

/**
 * Sets peripheralXMin as given; nothing keeps it consistent with the other limits.
 */
internal class FiltrosPeripheralXMin(private val v: Double) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        peripheralXMin = v
    )
}
