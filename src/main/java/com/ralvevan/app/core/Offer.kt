package com.ralvevan.app.core

import java.util.Locale

/**
 * Uma corrida oferecida. "Distância ATÉ o passageiro" (pickup) e
 * "Corrida" = viagem principal. Cada campo lido pode faltar, por isso vem nullable.
 */
data class Offer(
    val app: RideApp,
    val fare: Double,
    val pickupKm: Double?,
    val pickupMin: Int?,
    val tripKm: Double?,
    val tripMin: Int?,
    val shownPerKm: Double?,   // R$/km escrito na tela (usado quando não há km total)
    val rating: Double?,
    val tripDerived: Boolean = false,
    val negotiable: Boolean = false,     // passageiro oferecendo outro valor
    val counterOffers: List<Double> = emptyList(), // outros valores disponíveis para escolher
    val gross: Double? = null,           // valor bruto, antes da taxa do app
    val debt: Double? = null,            // dívida de outro motorista (Maxim), já descontada de fare
) {
    /** Km total: soma do deslocamento até o passageiro e da corrida. */
    val totalKm: Double?
        get() = when {
            // Null only when both legs are missing; one missing leg counts as 0 km.
            pickupKm == null && tripKm == null -> null
            else -> (pickupKm ?: 0.0) + (tripKm ?: 0.0)
        }

    /** Tempo total em minutos. */
    val totalMin: Int?
        get() {
            val pm = pickupMin
            val tm = tripMin
            // Both times are required, because summing one leg alone would inflate perHour.
            return if (pm != null && tm != null) pm + tm else null
        }

    /** 1. Valor por km = valor total ÷ km total. */
    val perKm: Double?
        get() {
            val total = totalKm
            // Falls back to the on-screen rate when total km is missing or zero, avoiding division
            // by zero.
            return if (total != null && total > 0) fare / total else shownPerKm
        }

    /** 2. Rentabilidade por hora = valor total ÷ (tempo total ÷ 60). */
    val perHour: Double?
        get() {
            val mins = totalMin
            // For example, fare 30 over 45 min gives 30 / 0.75 = 40 per hour.
            return if (mins != null && mins > 0) fare / (mins / 60.0) else null
        }

    /** Assinatura p/ agrupar prints da mesma oferta. */
    fun signature(): String =
        String.format(Locale.US, "%s|%.2f|%.2f|%.2f", app.name, fare, pickupKm ?: -1.0, tripKm ?: -1.0)
}
