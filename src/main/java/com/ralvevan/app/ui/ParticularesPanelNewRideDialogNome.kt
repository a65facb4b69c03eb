/*
 * Callback that writes each new value into the shared nome holder, so the dialog reads the latest
 * input.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogNome(
    private val nome: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(v: String): Unit {
        nome.element = v
    }
}
