package com.ralvevan.app.core

/** Compra de passe registrada: app, rótulo, preço e momento. */
data class PassBuy(val app: RideApp, val label: String, val price: Double, val at: Long)
