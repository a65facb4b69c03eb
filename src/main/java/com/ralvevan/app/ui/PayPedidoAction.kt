/*
 * Callable that records payment of its stored pedido through Particulares.pay.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.data.Particulares

private class PayPedidoAction(
    private val p: Particulares.Pedido
) : () -> Unit {
    override fun invoke() {
        Particulares.pay(p)
    }
}
