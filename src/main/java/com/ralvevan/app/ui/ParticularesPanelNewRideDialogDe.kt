/*
 * Callback that writes each new value into the shared de holder, so the dialog reads the latest
 * input.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogDe(
    private val de: Ref.ObjectRef<String>
) : Function1<String, Unit> {
    override fun invoke(v: String): Unit {
        de.element = v
    }
}
