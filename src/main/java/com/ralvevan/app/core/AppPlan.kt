/*
 * Immutable plan record; when omitted, fee fields default to zero, PerRide.NONE and false.
 */
package com.ralvevan.app.core

data class AppPlan(
    val id: String,
    val label: String,
    val percent: Double = 0.0,
    val monthly: Double = 0.0,
    val monthlyName: String = "mensalidade",
    val perRide: PerRide = PerRide.NONE,
    val maximTax: Boolean = false
)
