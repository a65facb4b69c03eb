package com.ralvevan.app.core

/** Modalidade de custo por corrida. */
enum class PerRide {
    /**
     * Declaration order sets ordinal and values() order, so reordering changes both.
     */
    NONE,

    URBANO_CATEGORIA,

    URBANO_PASSE,

    FIXO_050;
}
