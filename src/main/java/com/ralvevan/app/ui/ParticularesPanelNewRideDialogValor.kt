/*
 * Callback that writes each new amount into the shared valor holder, so the dialog reads the
 * latest input.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogValor(
    private val valor: Ref.DoubleRef
) : Function1<Double, Unit> {
    override fun invoke(v: Double): Unit {
        valor.element = v
    }
}
