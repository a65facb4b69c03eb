/*
 * Records an ending's EndKind, plus an optional numeric value and category.
 */
package com.ralvevan.app.core

data class EndEvent(
    val kind: EndKind,
    val value: Double? = null,
    val category: String? = null,
)
