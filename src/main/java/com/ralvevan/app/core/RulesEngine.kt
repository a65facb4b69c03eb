/*
 * Decides whether an Offer passes a FilterSet and returns a Decision holding every Check made and
 * a summary. A filter counts only when its threshold is above zero, so zero disables it. When the
 * offer lacks the value a filter needs, that filter is listed as missing data instead of failing.
 */
package com.ralvevan.app.core

object RulesEngine {
    fun evaluate(o: Offer, f: FilterSet): Decision {
        val checks = mutableListOf<Check>()
        val noData = mutableListOf<String>()

        // The fare is compared directly with no null branch, so it is never listed as missing
        // data.
        if (f.minFare > 0) checks.add(Check(o.fare >= f.minFare, "Valor R\$${Num.money(o.fare)} ≥ R\$${Num.money(f.minFare)}"))

        if (f.minPerKm > 0) {
            val v = o.perKm
            if (v == null) noData.add("R\$/km") else checks.add(Check(v >= f.minPerKm, "R\$/km ${Num.dec(v)} ≥ ${Num.dec(f.minPerKm)}"))
        }
        if (f.maxPickupKm > 0) {
            val v = o.pickupKm
            if (v == null) noData.add("embarque") else checks.add(Check(v <= f.maxPickupKm, "Embarque ${Num.dec(v)}km ≤ ${Num.dec(f.maxPickupKm)}km"))
        }
        if (f.minPerHour > 0) {
            val v = o.perHour
            if (v == null) noData.add("R\$/hora") else checks.add(Check(v >= f.minPerHour, "R\$/h ${Num.money(v)} ≥ ${Num.money(f.minPerHour)}"))
        }
        if (f.maxTripKm > 0) {
            val v = o.tripKm
            if (v == null) noData.add("viagem") else checks.add(Check(v <= f.maxTripKm, "Viagem ${Num.dec(v)}km ≤ ${Num.dec(f.maxTripKm)}km"))
        }
        if (f.minRating > 0) {
            val v = o.rating
            if (v == null) noData.add("nota") else checks.add(Check(v >= f.minRating, "Nota ${Num.dec(v)} ≥ ${Num.dec(f.minRating)}"))
        }

        val summary = buildString {
            append(if (f.mode == Mode.ALL) "(modo TODOS)" else "(modo QUALQUER)")
            if (noData.isNotEmpty()) append(" sem dados: ${noData.joinToString(", ")}")
        }

        // With every filter off, or every active one lacking data, the offer is rejected.
        if (checks.isEmpty()) return Decision(false, checks, "nenhum critério com dados $summary")

        // For example, results of true and false reject in ALL mode but accept in any other mode.
        val accept = if (f.mode == Mode.ALL) checks.all { it.ok } else checks.any { it.ok }
        return Decision(accept, checks, summary)
    }
}
