/*
 * Comparator that casts both elements to Particulares.Pedido and orders them by sortTime
 * ascending; any non-Pedido element throws ClassCastException.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.data.Particulares

class ParticularesPanelAgendaBySortTime<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Particulares.Pedido).sortTime, (b as Particulares.Pedido).sortTime)
}
