package com.ralvevan.app.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimativa de rota/tempo/preço.
 * Haversine (linha reta) × fator de circuito urbano (1.3) × velocidade média (28 km/h).
 */
object RouteMath {
    fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in km, so the distance comes out in km.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return r * 2 * asin(sqrt(a))
    }

    /** Estima km e minutos a partir de duas coordenadas. */
    fun estimate(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Pair<Double, Int> {
        val km = haversineKm(aLat, aLng, bLat, bLng) * 1.3
        // Never below 1 minute, even for identical points. Example: 10 km at 28 km/h is 21.4 min,
        // rounded to 21.
        val minutes = (km / 28.0 * 60).roundToInt().coerceAtLeast(1)
        return Pair(Math.round(km * 10) / 10.0, minutes)
    }

    /** Preço por km, arredondado pra meio real, nunca abaixo do mínimo. */
    fun price(km: Double, perKm: Double, minimum: Double): Double {
        // Rounds to the nearest half: 12.3 doubles to 24.6, rounds to 25, halves to 12.5.
        val p = (km * perKm).let { Math.round(it * 2) / 2.0 }
        return maxOf(minimum, p)
    }
}
