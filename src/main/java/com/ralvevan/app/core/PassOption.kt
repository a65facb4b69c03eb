package com.ralvevan.app.core

/** Opção de passe: rótulo e preço. */
data class PassOption(val label: String, val price: Double)
