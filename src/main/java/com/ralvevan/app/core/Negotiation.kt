package com.ralvevan.app.core

/** Sugestão automática de valor para chegar ao R$/km desejado. */
object Negotiation {

    /**
     * Retorna uma mensagem com o valor sugerido, ou null se não der pra calcular.
     * Ex.: "Sugestão: R$ 18,10 = R$ 1,50/km".
     */
    fun suggest(o: Offer, target: Double): String? {
        // A target of zero or less cannot be compared, so nothing is suggested.
        if (target <= 0.0) return null

        // No per-km value means neither distance nor an on-screen rate was read.
        val atual = o.perKm ?: return null
        return if (atual >= target) {
            "Já passa de R$ " + Num.dec(target) + "/km — pode aceitar por R$ " + Num.money(o.fare)
        } else {
            // abaixo do desejado: só sugere entre os outros valores oferecidos
            if (o.counterOffers.isEmpty()) {
                "Abaixo de R$ " + Num.dec(target) + "/km e sem valores para escolher"
            } else {
                val total = o.totalKm
                // Counter offers need a positive km total to divide by.
                if (total == null || total <= 0.0) null else {
                    // menor valor que atinge o alvo (com tolerância de arredondamento)
                    val feasible = o.counterOffers.sorted().firstOrNull { it / total >= target - 1e-9 }
                    if (feasible != null) {
                        val pk = feasible / total
                        "Sugestão: R$ " + Num.money(feasible) + " = R$ " + Num.dec(pk) + "/km"
                    } else {
                        // The list is non-empty in this branch, so max() cannot throw.
                        val maiorV = o.counterOffers.max()
                        val maiorPk = maiorV / total
                        "Nenhum valor chega a R$ " + Num.dec(target) + "/km · maior: R$ " + Num.money(maiorV) +
                            " = " + Num.dec(maiorPk) + "/km"
                    }
                }
            }
        }
    }
}
