package com.ralvevan.app.core

/**
 * Pairs a boolean result with its text.
 */
data class Check(val ok: Boolean, val text: String)
