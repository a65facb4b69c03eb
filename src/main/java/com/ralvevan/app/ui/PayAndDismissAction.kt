/*
 * Pays the held pedido through Particulares.pay, then dismisses the referenced dialog.
 */
package com.ralvevan.app.ui

import android.app.AlertDialog
import com.ralvevan.app.data.Particulares
import kotlin.jvm.internal.Ref

private class PayAndDismissAction(
    private val p: Particulares.Pedido,
    private val dlg: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        Particulares.pay(p)
        // A null element skips dismissal; payment has already run.
        dlg.element?.dismiss()
    }
}
