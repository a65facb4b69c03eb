/*
 * Writes each value it receives into the caller's shared DoubleRef box.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class MainActivityParticularValor(private val valor: Ref.DoubleRef) : (Double) -> Unit {
    override fun invoke(it: Double) {
        valor.element = it
    }
}
