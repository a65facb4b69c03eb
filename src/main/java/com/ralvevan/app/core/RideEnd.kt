package com.ralvevan.app.core

/**
 * Fim de corrida por plataforma (Machine, Maxim, 99), a partir dos textos da
 * tela, do OCR e das notificações:
 *  - cancelamento pelo passageiro: "Passageiro cancelou" / "pediu para cancelar"
 */
object RideEnd {

    private val MONEY = Regex("R\\$\\s*(\\d{1,4}(?:\\.\\d{3})*,\\d{2})")
    private val PASSENGER_CANCEL =
        Regex("Passageiro\\s+(cancelou|pediu para cancelar)", RegexOption.IGNORE_CASE)
    private val HOW_WAS = Regex("Como foi (sua|a) corrida", RegexOption.IGNORE_CASE)

    /**
     * Takes only the first amount and drops thousands dots before swapping the comma, so "R$
     * 1.234,56" becomes 1234.56. Returns null when no amount is found.
     */
    fun money(t: String): Double? = MONEY.find(t)
        ?.groupValues?.get(1)?.replace(".", "")?.replace(',', '.')?.toDoubleOrNull()

    // taxa do carro conforme a categoria (barato, elétrico, rápido); 0 se não reconhecida
    fun urbanoFee(category: String?, car: Car): Double = when {
        category == null -> 0.0
        // Order matters: a category containing "barato" gets taxaBarato even if it also names
        // another type.
        category.lowercase().contains("barato") -> car.taxaBarato
        category.lowercase().contains("elétrico") || category.lowercase().contains("eletrico") ->
            car.taxaEletrico
        category.lowercase().contains("rápido") || category.lowercase().contains("rapido") ->
            car.taxaRapido
        else -> 0.0
    }

    // taxa conhecida (0,50 / 1,00 / 1,50) que explica a diferença entre bruto e
    // valor da corrida; null se nenhuma bate
    fun urbanoFeeByDiff(gross: Double, fare: Double): Double? {
        val d = gross - fare
        // The 0.011 margin absorbs floating-point error in the subtraction, so gross 12.50 and
        // fare 11.50 yields 1.00. Candidates are tried in list order.
        return listOf(0.50, 1.00, 1.50).find { kotlin.math.abs(d - it) < 0.011 }
    }

    /**
     * Both fields are timestamps in ms, and 0 means nothing has been recorded yet.
     */
    class N99 { var lastDone = 0L; var lastIn = 0L }

    // ---- Maxim ----
    class Maxim {
        var price: Double? = null
        var debt = 0.0
        var started = false
        var finishing = false
        fun reset() {
            price = null; debt = 0.0; started = false; finishing = false
        }
    }

    /**
     * "Confirmação" also appears in MX_RIDE_TITLE, so it both starts a new cycle and counts as a
     * ride screen.
     */
    private val MX_NEW_ORDER = Regex("^(Pedido atribuído|Confirmação)", RegexOption.IGNORE_CASE)
    private val MX_RIDE_TITLE = Regex(
        "^(Confirmação|A caminho|No local|Aguardando cliente|Em andamento)\\b",
        RegexOption.IGNORE_CASE
    )
    private val MX_STARTED = Regex("^Em andamento\\b", RegexOption.IGNORE_CASE)
    /**
     * Anchored to the whole trimmed line with no thousands dot, so only amounts up to 9999,99
     * standing alone qualify.
     */
    private val MX_PRICE = Regex("^R\\$\\s*\\d{1,4},\\d{2}$")
    private val MX_NONE = Regex("não tem pedidos em andamento", RegexOption.IGNORE_CASE)
    private val MX_DONE = Regex("Pedido finalizado", RegexOption.IGNORE_CASE)

    fun maxim(st: Maxim, texts: List<String>): EndEvent? {
        if (texts.isEmpty()) return null
        val t = texts.map { it.trim() }
        // fim explícito: "Pedido finalizado"
        if (t.any { MX_DONE.containsMatchIn(it) }) {
            // Price minus debt, floored at 0. If no price was captured, the state is still reset
            // and no event is produced.
            val value = st.price?.let { (it - st.debt).coerceAtLeast(0.0) }
            st.reset()
            return value?.let { EndEvent(EndKind.FEITA, it) }
        }
        // botão "Finalizar pedido" na tela: marca a finalização e guarda o
        // preço se ainda não houver
        if (t.any { it.equals("Finalizar pedido", true) }) {
            st.finishing = true
            if (st.price == null) st.price = t.firstNotNullOfOrNull {
                if (it.startsWith("R$")) money(it) else null
            }
            // This early return skips the debt read below for this frame.
            return null
        }
        val fresh = t.any { MX_NEW_ORDER.containsMatchIn(it) }
        // pedido novo substitui o ciclo já iniciado ou em finalização
        if (fresh && (st.started || st.finishing)) st.reset()
        if (fresh || t.any { MX_RIDE_TITLE.containsMatchIn(it) }) {
            // valor: linha isolada 'R$xx,xx'; pedido novo zera o débito
            t.find { MX_PRICE.matches(it) }?.let { p ->
                money(p)?.let { if (it != st.price) { st.price = it; if (fresh) st.debt = 0.0 } }
            }
            // "Em andamento": corrida iniciada
            if (t.any { MX_STARTED.containsMatchIn(it) }) st.started = true
        }
        // débito lido da tela
        OfferParser.maximDebt(t)?.let { st.debt = it }
        // em finalização e a tela da corrida sumiu: fecha com preço − débito
        if (st.finishing && !fresh && !t.any { MX_RIDE_TITLE.containsMatchIn(it) || it.startsWith("Finalizar", true) }) {
            val value = st.price?.let { (it - st.debt).coerceAtLeast(0.0) }
            st.reset()
            return value?.let { EndEvent(EndKind.FEITA, it) }
        }
        // "não tem pedidos em andamento": encerra o ciclo
        if (t.any { MX_NONE.containsMatchIn(it) }) {
            // só fecha ciclo iniciado ou em finalização
            val value = if (st.started || st.finishing)
                st.price?.let { (it - st.debt).coerceAtLeast(0.0) } else null
            st.reset()
            return value?.let { EndEvent(EndKind.FEITA, it) }
        }
        return null
    }

    // livre para novo fim: nenhum registrado, tela de corrida vista depois do
    // último, ou mais de 20 min desde ele
    private fun n99Free(st: N99, now: Long): Boolean {
        if (st.lastDone == 0L) return true
        if (st.lastIn > st.lastDone) return true
        // 20 minutes is 1,200,000 ms. Inside that window a second rating screen or thanks
        // notification for the same ride is ignored.
        return now - st.lastDone > 20L * 60_000
    }

    private val N99_IN =
        Regex("Finalizar corrida|Iniciar corrida|Cheguei no embarque|Pagamento no app|Corrida em dinheiro|A caminho do", RegexOption.IGNORE_CASE)
    private val N99_CASH = Regex("Cobrar do passageiro", RegexOption.IGNORE_CASE)
    private val N99_RATE = Regex("Avaliar como an[oô]nimo", RegexOption.IGNORE_CASE)
    private val N99_THANKS = Regex("Agradecemos sua resposta", RegexOption.IGNORE_CASE)
    private val OCR_MONEY = Regex("R\\$\\s*(\\d{1,4},\\d{2})")

    // "Seus ganhos" pelo OCR: valor na mesma linha, à direita da etiqueta
    fun earnings99(lines: List<OcrLine>): Double? {
        val a = lines.find { it.text.contains("Seus ganhos", ignoreCase = true) } ?: return null
        val cy = (a.top + a.bottom) / 2
        return lines.asSequence()
            .mapNotNull { l -> if (l === a) null else l }
            .filter { it.left > a.right && it.bottom >= cy && it.top <= cy }
            .firstNotNullOfOrNull { l ->
                OCR_MONEY.find(l.text)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            }
    }

    fun ocr99(st: N99, lines: List<OcrLine>, now: Long): EndEvent? {
        val t = lines.map { it.text }
        if (t.any { PASSENGER_CANCEL.containsMatchIn(it) }) {
            // A passenger cancel is never gated by n99Free. It still sets lastDone, which blocks a
            // rating screen that follows within 20 minutes unless a ride screen is seen first.
            st.lastDone = now
            return EndEvent(EndKind.CANCEL_PASSAGEIRO)
        }
        // cobrança em dinheiro ou tela de avaliação marcam o fim; telas da
        // corrida só atualizam lastIn
        val isPay = t.any { N99_CASH.containsMatchIn(it) }
        val isRate = isPay || t.any { HOW_WAS.containsMatchIn(it) || N99_RATE.containsMatchIn(it) }
        if (!isRate) {
            if (t.any { N99_IN.containsMatchIn(it) }) {
                st.lastIn = now
            }
            return null
        }
        if (!n99Free(st, now)) return null
        // cobrança só conta se o ganho foi lido
        val earnings = if (isPay) earnings99(lines) else null
        // Returning here leaves lastDone unchanged, so a later frame that does read the earnings
        // can still close the ride.
        if (isPay && earnings == null) return null
        st.lastDone = now
        return EndEvent(EndKind.FEITA, earnings)
    }

    fun notif99(st: N99, texts: List<String>, now: Long): EndEvent? {
        if (texts.any { N99_THANKS.containsMatchIn(it) }) {
            if (!n99Free(st, now)) return null
            st.lastDone = now
            return EndEvent(EndKind.FEITA)
        }
        return null
    }

    fun notification(texts: List<String>): EndEvent? {
        if (texts.any { PASSENGER_CANCEL.containsMatchIn(it) }) {
            return EndEvent(EndKind.CANCEL_PASSAGEIRO)
        }
        return null
    }

    // ---- Machine ----
    class Machine {
        var resumo: Double? = null
        var cancelOpen = false
        var category: String? = null   // categoria lida da tela
    }

    /**
     * Fim de corrida a partir dos itens da tela, identificados por id.
     */
    fun machine(st: Machine, items: List<ScreenItem>, front: Boolean = true): EndEvent? {
        if (items.isEmpty()) return null
        // categoria por id
        byId(items, "txtCategoria")?.takeIf { it.isNotBlank() }?.let { st.category = it.trim() }
        val cardFront = byId(items, "txtHeader")?.startsWith("Vá até", ignoreCase = true) == true ||
            items.any { it.id == "txtRegistro" }
        val dash = byId(items, "txtValorTotalValue")?.let(::money)
        val sendValue = items.any { it.id == "btnEnviarValor" }
        val cancelDialog = items.any { it.text.contains("motivo do cancelamento", ignoreCase = true) } ||
            items.any { it.id == "btnCancelarCorrida" }

        // The summary is checked before the cancel dialog, and both only arm state without
        // producing an event.
        if (dash != null && sendValue) { st.resumo = dash; return null }
        if (cancelDialog) { st.cancelOpen = true; return null }

        // sem front, resumo ou cancelamento pendentes esperam
        if (!front && (st.resumo != null || st.cancelOpen)) return null

        // resumo armado e fora do card da corrida → corrida concluída
        if (st.resumo != null && !cardFront) {
            // cancelOpen is cleared too, so the same ride is not also reported as a cancellation.
            val k = st.resumo; st.resumo = null; st.cancelOpen = false
            val cat = st.category; st.category = null
            return EndEvent(EndKind.FEITA, k, cat)
        }
        // cancelamento aberto: fora do card da corrida, cancelada por você
        if (st.cancelOpen) {
            // This is cleared even while still on the ride card, so a dialog that is dismissed
            // back to the ride produces no event.
            st.cancelOpen = false
            if (!cardFront) {
                val cat = st.category; st.category = null
                return EndEvent(EndKind.CANCEL_VOCE, null, cat)
            }
        }
        return null
    }

    private fun byId(rows: List<ScreenItem>, id: String): String? =
        rows.find { it.id == id }?.text

    // índice da tarifa que melhor explica o bruto: tolerância max(2, 20% da
    // tarifa), bruto abaixo da tarifa pesa em dobro; sem bruto ou sem par, a última
    fun pickRide(fares: List<Double>, gross: Double?): Int? {
        if (fares.isEmpty()) return null
        if (gross == null) return fares.lastIndex
        var pick = -1
        var err = Double.MAX_VALUE
        fares.forEachIndexed { i, f ->
            val d0 = gross - f
            // A gross below the fare counts double. A shortfall under 0.005 is treated as a tiny
            // surplus. Example: with fares [10.0, 15.0] and gross 15.5, fare 10 gives error 5.5,
            // over its limit of 2.0, so it is rejected. Fare 15 gives 0.5, under its limit of 3.0,
            // so index 1 is picked.
            val e = if (d0 >= -0.005) d0 else -d0 * 2
            val limit = maxOf(2.0, f * 0.20)
            // The 0.001 margin means a near-tie keeps the earlier index.
            if (e <= limit && e < err - 0.001) { err = e; pick = i }
        }
        return if (pick >= 0) pick else fares.lastIndex
    }
}
