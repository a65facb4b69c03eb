/*
 * Callback that writes each new flag into the shared repete holder, so the dialog reads the latest
 * choice.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class ParticularesPanelNewRideDialogRepete(
    private val repete: Ref.BooleanRef
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean): Unit {
        repete.element = v
    }
}
