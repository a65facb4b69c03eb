package com.ralvevan.app.core

/**
 * Uma oferta lida da tela: os dados da oferta, o ponto de toque
 * (`tapX`/`tapY`, pode ser `null`) e os textos encontrados.
 */
data class ScreenOffer(
    val offer: Offer,
    val tapX: Int?,
    val tapY: Int?,
    val texts: List<String>,
    val checkOk: Boolean = true
)
