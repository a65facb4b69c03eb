package com.ralvevan.app.core

import java.util.Locale

/** Conversão de texto em número com ',' ou '.' como separador decimal. */
object Num {
    fun parse(raw: String): Double? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        val normalized = when {
            // With a comma, dots are thousands separators: "1.234,56" becomes 1234.56.
            t.contains(',') -> t.replace(".", "").replace(',', '.')
            // Dot-grouped thousands like "1.234" mean 1234, while "1.50" stays decimal.
            t.matches(Regex("^\\d{1,3}(\\.\\d{3})+$")) -> t.replace(".", "")
            else -> t
        }
        return normalized.toDoubleOrNull()
    }

    fun money(v: Double): String = String.format(Locale("pt", "BR"), "%.2f", v)
    fun dec(v: Double): String = String.format(Locale("pt", "BR"), "%.2f", v)
    fun int(v: Long): String = String.format(Locale("pt", "BR"), "%d", v)

    /** Limpa o que foi digitado: só dígitos e, com decimais, um separador ('.' ou ','). */
    fun typing(text: String, decimals: Boolean): String {
        val out = StringBuilder()
        var sep = false
        for (c in text) when {
            c.isDigit() -> out.append(c)
            decimals && !sep && (c == ',' || c == '.') -> { out.append(c); sep = true }
        }
        return out.toString()
    }
}
