/*
 * Invoking it hands the held pedido to Particulares.delete for removal.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.data.Particulares

private class DeletePedidoAltAction(
    private val p: Particulares.Pedido
) : () -> Unit {
    override fun invoke() {
        Particulares.delete(p)
    }
}
