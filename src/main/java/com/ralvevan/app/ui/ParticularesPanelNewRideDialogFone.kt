/*
 * Callback that writes each new value into the shared fone holder, so the dialog reads the latest
 * input.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogFone(
    private val fone: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(v: String): Unit {
        fone.element = v
    }
}
