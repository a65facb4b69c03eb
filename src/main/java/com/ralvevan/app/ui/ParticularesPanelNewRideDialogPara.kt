/*
 * Callback that writes each new value into the shared para holder, so the dialog reads the latest
 * input.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogPara(
    private val para: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(v: String): Unit {
        para.element = v
    }
}
