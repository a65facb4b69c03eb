package com.ralvevan.app.core

data class Car(
    val kind: CarKind = CarKind.COMBUSTAO,
    val fuelPrice: Double = 6.29,
    val kmPerL: Double = 11.0,
    val kwhPrice: Double = 0.95,
    val kmPerKwh: Double = 6.5,
    val parcela: Double = 0.0,
    val seguro: Double = 180.0,
    val ipvaAno: Double = 1200.0,
    val internet: Double = 60.0,
    val maintPerKm: Double = 0.15,
    val kmMonth: Double = 4000.0,
    val marginGood: Double = 50.0,
    val marginGreat: Double = 100.0,
    // troca de óleo: intervalo em km e km já rodados
    val oleoCada: Double = 10000.0,
    val oleoKm: Double = 0.0,
    // taxa por corrida da Urbano conforme a categoria do carro
    val taxaBarato: Double = 0.50,
    val taxaEletrico: Double = 1.00,
    val taxaRapido: Double = 1.50,
) {
    data class Cost(val energy: Double, val maint: Double, val fixed: Double, val fixedMonth: Double) {
        val total get() = energy + maint + fixed
    }

    data class Tier(val name: String, val sub: String, val perKm: Double)

    // km até o próximo óleo (0 = trocar agora)
    val oleoFalta: Double get() = (oleoCada - oleoKm).coerceAtLeast(0.0)

    fun cost(): Cost {
        val energy = when (kind) {
            // Energy cost per km; zero or negative efficiency yields 0, never infinity.
            CarKind.COMBUSTAO -> if (kmPerL > 0) fuelPrice / kmPerL else 0.0
            CarKind.ELETRICO -> if (kmPerKwh > 0) kwhPrice / kmPerKwh else 0.0
        }
        /**
         * ipvaAno is yearly, so it is divided by 12 for a monthly share.
         */
        val fixedMonth = parcela + seguro + ipvaAno / 12.0 + internet
        /**
         * Fixed cost spread per km; the defaults give (180+100+60)/4000 = 0.085.
         */
        val per = if (kmMonth > 0) fixedMonth / kmMonth else 0.0
        return Cost(energy, maintPerKm, per, fixedMonth)
    }

    fun tiers(): List<Tier> {
        // Default margins of 50% and 100% give 1.5x and 2x the break-even cost.
        val t = cost().total
        return listOf(
            Tier("Sem prejuízo", "Paga só o custo do carro", round2(t)),
            Tier("Lucro bom", "Custo + ${marginGood.toInt()}%", round2(t * (1 + marginGood / 100.0))),
            Tier("Lucro ótimo", "Custo + ${marginGreat.toInt()}%", round2(t * (1 + marginGreat / 100.0))),
        )
    }

    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    /**
     * Null when the offer has no totalKm or the total cost per km is not positive.
     */
    fun profit(o: Offer): Double? {
        val km = o.totalKm ?: return null
        val c = cost().total
        if (c <= 0) return null
        return o.fare - km * c
    }
}
