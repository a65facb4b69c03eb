package com.ralvevan.app.core

/**
 * Conjunto de filtros do usuário.
 */
data class FilterSet(
    val minFare: Double = 0.0,        // valor da corrida ≥
    val minPerKm: Double = 0.0,       // R$/km ≥
    val maxPickupKm: Double = 0.0,    // deslocamento até o passageiro ≤ (km)
    val minPerHour: Double = 0.0,     // rentabilidade ≥ (R$/hora)
    val maxTripKm: Double = 0.0,      // tamanho da corrida ≤ (km)
    val minRating: Double = 0.0,      // avaliação do passageiro ≥
    val mode: Mode = Mode.ANY,        // cumpre TODOS os filtros ou QUALQUER um
)
