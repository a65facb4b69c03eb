package com.ralvevan.app.core

/** Item da tela lido pela acessibilidade: o id da view e o seu texto. */
data class ScreenItem(val id: String, val text: String)
