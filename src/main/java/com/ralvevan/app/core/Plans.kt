package com.ralvevan.app.core

import java.util.Locale

/** Planos do parceiro por app. */
object Plans {
    private val urbano = listOf(
        AppPlan("men800", "Mensalidade sem adesivo · R$ 800/mês", 0.0, 800.0, perRide = PerRide.URBANO_CATEGORIA),
        AppPlan("men750", "Mensalidade adesivo traseiro · R$ 750/mês", 0.0, 750.0, perRide = PerRide.URBANO_CATEGORIA),
        AppPlan("men700", "Mensalidade adesivo completo · R$ 700/mês", 0.0, 700.0, perRide = PerRide.URBANO_CATEGORIA),
        AppPlan("p15", "15% · adesivo completo (+ R$ 50/mês)", 15.0, 50.0, "taxa de serviço"),
        AppPlan("p20", "20% · adesivado (+ R$ 50/mês)", 20.0, 50.0, "taxa de serviço"),
        AppPlan("p25", "25% · sem adesivo (+ R$ 50/mês)", 25.0, 50.0, "taxa de serviço"),
        // Passe por corrida: depende da categoria (Rápido/Elétrico/Whatsapp).
        AppPlan("passe", "Passe livre · R$ 1,00 por corrida (Rápido, Elétrico, Whatsapp)", 0.0, 0.0, perRide = PerRide.URBANO_PASSE),
        // Plano 23% não existe mais: um "p23" salvo é tratado como p20 em get().
    )

    private val sim = listOf(
        AppPlan("p16", "16% · com adesivo", 16.0, 0.0),
        AppPlan("p20", "20% · sem adesivo", 20.0, 0.0),
        AppPlan("men575", "Mensalidade com adesivo · R$ 575/mês", 0.0, 575.0),
        AppPlan("men700", "Mensalidade sem adesivo · R$ 700/mês", 0.0, 700.0),
    )

    private val maxim = listOf(
        AppPlan("p12", "12% · adesivo completo", 12.0, 0.0, maximTax = true),
        AppPlan("p14", "14% · adesivo parcial", 14.0, 0.0, maximTax = true),
        AppPlan("p17", "17% · sem adesivo", 17.0, 0.0, maximTax = true),
        AppPlan("passeh", "Passe livre por horas (6/12/24 h) · sem taxa", 0.0, 0.0),
        AppPlan("passem", "Passe livre mensal · R$ 430,50/mês + R$ 0,50 por corrida", 0.0, 430.50,
            monthlyName = "passe mensal", perRide = PerRide.FIXO_050),
    )

    fun of(app: RideApp): List<AppPlan> = when (app) {
        RideApp.URBANO -> urbano; RideApp.SIM -> sim; RideApp.MAXIM -> maxim; else -> emptyList()
    }

    fun defaultId(app: RideApp): String? = when (app) {
        RideApp.URBANO -> "men800"; RideApp.SIM -> "p20"; RideApp.MAXIM -> "p17"; else -> null
    }

    /** Plano atual do parceiro no app [app]; id desconhecido ou obsoleto -> plano padrão. */
    fun get(app: RideApp, id: String?): AppPlan? {
        val plans = of(app)
        // Only a saved Urbano "p23" is remapped; a "p23" for another app falls through to that
        // app's default.
        val sanitized = if (app == RideApp.URBANO && id == "p23") "p20" else id
        // An unknown id falls back to the default plan. Apps with no plans (99, Uber) always get
        // null.
        return plans.firstOrNull { it.id == sanitized } ?: plans.firstOrNull { it.id == defaultId(app) }
    }

    /** Opções de passe com preço (sem taxa de %) para a tela do parceiro. */
    fun passes(app: RideApp): List<PassOption> = when (app) {
        RideApp.URBANO -> listOf(
            PassOption("6 h", 25.0),
            PassOption("12 h", 38.0),
            PassOption("24 h", 49.0),
            PassOption("Domingo 06:00–23:59", 29.99),
            PassOption("Madrugada 00:01–07:00", 14.99),
        )
        RideApp.MAXIM -> listOf(
            PassOption("6 h", 20.91),
            PassOption("12 h", 31.98),
            PassOption("24 h", 40.59),
        )
        else -> emptyList()
    }

    /**
     * This multiplies the plan percent rather than adding to it: 17% becomes 17 × 1.23 = 20.91% of
     * gross.
     */
    const val MAXIM_FIXED_SHARE = 0.23

    /** Parte percentual do plano (+23% no Maxim), sem limite. */
    private fun percentPart(p: AppPlan, gross: Double): Double {
        // Example: Maxim p17 on R$ 20 gives 20 × 17 / 100 × 1.23 = 4.182.
        return gross * p.percent / 100.0 * (if (p.maximTax) 1.0 + MAXIM_FIXED_SHARE else 1.0)
    }

    fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    /** Fee total do plano numa corrida de R$gross (+ taxa por-corrida conforme app/categoria). */
    fun rideFee(p: AppPlan?, gross: Double, category: String?, car: Car): Double {
        p ?: return 0.0
        val perRide = when (p.perRide) {
            PerRide.NONE -> 0.0
            PerRide.URBANO_CATEGORIA -> RideEnd.urbanoFee(category, car)
            PerRide.URBANO_PASSE -> {
                val c = category?.lowercase().orEmpty()
                // The match ignores case and accepts the category with or without accents. A null
                // category gives no per-ride charge.
                if (c.contains("rápido") || c.contains("rapido") || c.contains("elétrico") || c.contains("eletrico") || c.contains("whatsapp")) 1.0 else 0.0
            }
            PerRide.FIXO_050 -> 0.50
        }
        // The fee is clamped to 0..gross before rounding to cents. Example: p14 on R$ 10 gives
        // 1.722, which rounds to 1.72.
        return round2((percentPart(p, gross) + perRide).coerceIn(0.0, gross))
    }

    /** Oferta (antes de aceitar): componente por-corrida desconhecido → fixo para comparar. */
    fun offerFee(p: AppPlan?, gross: Double): Double {
        p ?: return 0.0
        // Category-based per-ride charges are left out because the category is unknown before
        // accepting. Only the fixed 0.50 is included.
        val perRide = if (p.perRide == PerRide.FIXO_050) 0.50 else 0.0
        return round2((percentPart(p, gross) + perRide).coerceIn(0.0, gross))
    }

    /** Custo diário fixo do plano = mensalidade ÷ 30 (passe mensal = mensalidade). */
    fun dailyFixed(p: AppPlan?): Double = (p?.monthly ?: 0.0) / 30.0
}
