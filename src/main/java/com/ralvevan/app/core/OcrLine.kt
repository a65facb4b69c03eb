package com.ralvevan.app.core

/**
 * Uma linha reconhecida pelo OCR, com a sua caixa delimitadora.
 */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Integer division rounds down, so left 10 and right 15 give 12.
     */
    val cx: Int get() = (left + right) / 2
    val cy: Int get() = (top + bottom) / 2
}
