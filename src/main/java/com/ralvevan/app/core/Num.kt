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
}
