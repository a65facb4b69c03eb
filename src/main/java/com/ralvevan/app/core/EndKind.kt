/*
 * Defines three ending kinds, each with a lookup code and a Portuguese display label.
 */
package com.ralvevan.app.core

enum class EndKind(val code: String, val label: String) {
    FEITA("feita", "Finalizada"),
    CANCEL_VOCE("cancel_voce", "Cancelada por você"),
    CANCEL_PASSAGEIRO("cancel_pass", "Cancelada pelo passageiro");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unmatched code yields null.
         */
        fun of(code: String?): EndKind? = entries.find { it.code == code }
    }
}
