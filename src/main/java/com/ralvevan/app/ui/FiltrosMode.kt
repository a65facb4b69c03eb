package com.ralvevan.app.ui

import com.ralvevan.app.core.FilterSet
import com.ralvevan.app.core.Mode

/**
 * Only index 0 selects Mode.ALL; every other index, even a negative one, selects ANY.
 */
internal class FiltrosMode(private val i: Int) : Function1<FilterSet, FilterSet> {
    override fun invoke(filterSet: FilterSet): FilterSet = filterSet.copy(
        mode = if (i == 0) Mode.ALL else Mode.ANY)
}
