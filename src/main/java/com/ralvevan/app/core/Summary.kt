package com.ralvevan.app.core

import java.util.Calendar

/**
 * Resumo do dia e melhores horários, calculados a partir do histórico.
 */
object Summary {

    /** Uma oferta do histórico, reduzida aos campos que o resumo usa. */
    data class Row(
        val time: Long,
        val app: String,
        val fare: Double,
        val totalKm: Double?,
        val perKm: Double?,
        val accepted: Boolean
    )

    data class AppLine(val app: String, val rides: Int, val gross: Double)
    data class Slot(val label: String, val perKm: Double, val offers: Int)
    data class Totals(
        val rides: Int,
        val gross: Double,
        val km: Double,
        val profit: Double?,            // null se não informou custo/km
        val byApp: List<AppLine>
    )

    /** Início do dia local (0h) em epoch ms. */
    fun startOfDay(now: Long): Long {
        /**
         * Uses the device's default time zone, so the day boundary follows it.
         */
        val c = Calendar.getInstance()
        c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** Totais a partir de [from]. Só corridas aceitas. */
    fun totals(rows: List<Row>, from: Long, costPerKm: Double): Totals {
        val day = rows.filter { it.accepted && it.time >= from }
        val km = day.sumOf { it.totalKm ?: 0.0 }
        val gross = day.sumOf { it.fare }
        // Null when no positive cost is set. Rides without km count as zero cost.
        val profit = if (costPerKm > 0) day.sumOf { it.fare - (it.totalKm ?: 0.0) * costPerKm } else null
        val byApp = day.groupBy { it.app }
            .map { AppLine(it.key, it.value.size, it.value.sumOf { r -> r.fare }) }
            .sortedByDescending { it.gross }
        return Totals(day.size, gross, km, profit, byApp)
    }

    /** Lucro de hoje (já desconta custo/km). */
    fun todayProfit(rows: List<Row>, now: Long, costPerKm: Double): Double =
        rows.filter { it.accepted && it.time >= startOfDay(now) }
            .sumOf { it.fare - (it.totalKm ?: 0.0) * costPerKm }

    /**
     * Melhor média R$/km por janela de 3 h, com histórico suficiente.
     * Usa as ofertas, aceitas ou não.
     */
    fun bestHours(rows: List<Row>, now: Long, days: Int = 28, minOffers: Int = 3): List<Slot> {
        // The 24L keeps this in Long: 28 days is 2,419,200,000 ms, past Int range.
        val from = now - days * 24L * 60 * 60 * 1000
        val cal = Calendar.getInstance()
        val buckets = mutableMapOf<Int, MutableList<Row>>()
        for (r in rows) {
            // Offers without a positive R$/km are left out, so they never enter the average.
            if (r.time < from || (r.perKm ?: 0.0) <= 0) continue
            cal.timeInMillis = r.time
            // Example: 14h gives slot 4, labelled 12–15h.
            val slot = cal.get(Calendar.HOUR_OF_DAY) / 3 // 0..7
            buckets.getOrPut(slot) { mutableListOf() }.add(r)
        }
        // Buckets under minOffers are dropped and the rest come out ordered by slot. The result is
        // an empty list if none qualify.
        return buckets.filter { it.value.size >= minOffers }
            .toSortedMap()
            .map { (slot, list) ->
                Slot(
                    label = "%02d–%02dh".format(slot * 3, slot * 3 + 3),
                    perKm = list.mapNotNull { it.perKm }.average(),
                    offers = list.size
                )
            }
    }
}
