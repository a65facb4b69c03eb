/*
 * Writes each km value it receives into the caller's shared DoubleRef box.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class MainActivityParticularKm(private val km: Ref.DoubleRef) : (Double) -> Unit {
    override fun invoke(it: Double) {
        km.element = it
    }
}
