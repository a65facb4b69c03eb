/*
 * Manages private rides ("pedidos") in Firestore and the passenger tracking page that reads the
 * "links" and "sessoes" collections. One shared token is stored in meta/part and cached in
 * `token`. It names the price-table document and forms the tracking URL, so link (or setOnline,
 * which calls it) must succeed before publishTable has anywhere to write. Status actions update
 * the pedido first and then mirror the status onto the passenger's session through sessaoStatus;
 * accept, pay and create also upsert a client record keyed by the phone's digits. calc prices a
 * ride from its route, and the text builders produce the messages that whatsapp opens.
 */
package com.ralvevan.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralvevan.app.core.Config
import com.ralvevan.app.core.Num
import com.ralvevan.app.core.RouteMath
import com.ralvevan.app.license.toTimestamp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Particulares {

    /**
     * Used by every date format and by the lowercasing in confirmText, so weekday names and
     * "Hoje"/"Amanhã" texts stay in Brazilian Portuguese.
     */
    private val br = Locale("pt", "BR")

    /** Sessão do passageiro na página de acompanhamento. */
    data class Sessao(
        val id: String,
        val createdAt: Long,
        val deLat: Double?,
        val deLng: Double?,
        val de: String,
        val para: String,
        val situacao: String?,
        val etaTexto: String?,
        // Caminho completo da corrida + cancelamento nos 2min do passageiro.
        val pedidoStatus: String? = null,
        val pedidoId: String? = null,
        val canceladoAt: Long? = null
    )

    /**
     * Passenger's cancellation window (2 min); confirmText adds it to the current time to print
     * the deadline.
     */
    const val CANCEL_MS = 120_000L
    /**
     * One day in milliseconds; nextWeek shifts a repeating ride by 7 of these.
     */
    private const val DAY = 86_400_000L

    /** Página de acompanhamento do passageiro. */
    const val PAGE = "https://rides.example/p.html"

    /** Cartão de divulgação. */
    const val CARD = "https://rides.example/c.html"

    /** Corrida particular — agendada ou imediata (o app chama de "pedido"). */
    data class Pedido(
        val id: String,
        val nome: String,
        val fone: String,
        val de: String,
        val deLat: Double?,
        val deLng: Double?,
        val para: String,
        val agora: Boolean,
        val quando: Long?,
        val repete: Boolean,
        val obs: String,
        val status: String,
        val valor: Double?,
        val km: Double?,
        val min: Int?,
        val pago: Boolean,
        val lembrado: Boolean,
        val createdAt: Long,
        // Coordenadas do destino, se vieram; sem elas o destino é geocodificado.
        val paraLat: Double? = null,
        val paraLng: Double? = null,
        // Urgente: soma a taxa de urgência ao preço.
        val urgente: Boolean = false,
        // Sessão do passageiro na página de acompanhamento (null = sem página).
        val sessao: String? = null,
        // Token do link de acompanhamento usado por este pedido.
        val token: String? = null
    ) {
        /** Hora da corrida (agendada) ou de pedir (agora) — pra ordenar a lista. */
        val sortTime: Long get() = quando ?: createdAt
        /** Chave do cliente (telefone só dígitos). */
        val clienteId: String get() = fone.filter(Char::isDigit)
    }

    /**
     * Fetches the Firestore singleton on each call instead of holding a reference in the object.
     */
    private fun db() = FirebaseFirestore.getInstance()

    // --- link da página do passageiro ----------------------------------------

    /** Token = credencial (dá preço e cancelamento). Cache + cria se faltar. */
    @Volatile
    var token: String? = null
        /**
         * Assigned only after meta/part was read or written successfully, so a non-null value has
         * already been stored.
         */
        private set

    /**
     * Link do passageiro. Primeira vez cria o token e publica as
     * configurações.
     */
    fun link(cfg: Config? = null, done: (String?) -> Unit) {
        // A single fixed document holds the token for the whole app.
        val ref = db().collection("meta").document("part")
        ref.get()
            .addOnSuccessListener { snap ->
                val t = snap.getString("token")
                // A blank stored token counts as missing, so it is replaced by a freshly generated
                // one.
                if (!t.isNullOrBlank()) {
                    token = t
                    // The table is republished on every call that passes a config, keeping
                    // links/<token> in step with settings.
                    cfg?.let { publishTable(it) }
                    done("$PAGE#$t")
                } else {
                    // Primeira vez: gera o token e já publica as configurações.
                    val novo = newToken()
                    // Plain set replaces the whole meta document, token and timestamp together.
                    ref.set(mapOf("token" to novo, "at" to FieldValue.serverTimestamp()))
                        .addOnSuccessListener {
                            token = novo
                            cfg?.let { c -> publishTable(c) }
                            // The token travels in the URL fragment; done receives null if the
                            // read or this write fails.
                            done("$PAGE#$novo")
                        }
                        .addOnFailureListener { done(null) }
                }
            }
            .addOnFailureListener { done(null) }
    }

    /** Novo link (invalida o anterior) — links vazados morrem. */
    fun newLink(cfg: Config, done: (String?) -> Unit) {
        // The old token is captured before being overwritten so its price document can be deleted
        // once the new one is stored.
        val velho = token
        val novo = newToken()
        db().collection("meta").document("part")
            .set(mapOf("token" to novo, "at" to FieldValue.serverTimestamp()))
            .addOnSuccessListener {
                token = novo
                publishTable(cfg)
                // Removing links/<old> leaves a page opened with the old token with no price table
                // or online flag to read.
                velho?.let { db().collection("links").document(it).delete() }
                done("$PAGE#$novo")
            }
            .addOnFailureListener { done(null) }
    }

    /** Tabela de preços do link, lida pela página. */
    fun publishTable(cfg: Config) {
        // Without a cached token nothing is written, so this is a no-op until link or newLink has
        // succeeded.
        val t = token ?: return
        val data = mapOf(
            "perKm" to cfg.partPerKm,
            "min" to cfg.partMin,
            "urg" to cfg.partUrg,
            "online" to cfg.serviceOn
        )
        // Set without merge overwrites the document, including "online" taken from cfg.serviceOn.
        db().collection("links").document(t).set(data)
    }

    /**
     * Liga/desliga o atendimento na página. Sem token, cria o link antes.
     */
    fun setOnline(on: Boolean, done: (Boolean) -> Unit = {}) {
        val t = token
        if (t == null) {
            // link caches the token, so the retried call takes the write path; link gets no config
            // here, so the merge below creates a document holding only "online".
            link(null) { url -> if (url == null) done(false) else setOnline(on, done) }
            return
        }
        db().collection("links").document(t)
            .set(mapOf("online" to on), SetOptions.merge())
            .addOnSuccessListener { done(true) }
            .addOnFailureListener { done(false) }
    }

    /**
     * A missing createdAt becomes 0, missing texts become empty strings, and the status fields
     * stay null.
     */
    fun sessao(d: DocumentSnapshot): Sessao {
        val ts = d.get("createdAt") as? Timestamp
        return Sessao(
            id = d.id,
            createdAt = ts?.toDate()?.time ?: 0L,
            deLat = d.getDouble("deLat"),
            deLng = d.getDouble("deLng"),
            de = d.getString("de").orEmpty(),
            para = d.getString("para").orEmpty(),
            situacao = d.getString("situacao"),
            etaTexto = d.getString("etaTexto"),
            pedidoStatus = d.getString("pedidoStatus"),
            pedidoId = d.getString("pedidoId"),
            canceladoAt = (d.get("canceladoAt") as? Timestamp)?.toDate()?.time
        )
    }

    /** Atualiza o caminho completo da sessão (o cliente acompanha). */
    private fun sessaoStatus(p: Pedido, status: String, extra: Map<String, Any?> = emptyMap()) {
        // Rides without a tracking session are skipped silently.
        val s = p.sessao ?: return
        // The caller's extras are copied first, so pedidoStatus and pedidoId always win over keys
        // of the same name.
        val data = HashMap<String, Any?>(extra)
        data["pedidoStatus"] = status
        data["pedidoId"] = p.id
        // update, unlike set, does not create the session document if it is absent.
        db().collection("sessoes").document(s).update(data)
    }

    /** GPS do carro na página do passageiro. */
    fun setCar(sessao: String, lat: Double, lng: Double) {
        db().collection("sessoes").document(sessao).update(
            mapOf("carLat" to lat, "carLng" to lng, "carAt" to FieldValue.serverTimestamp())
        )
    }

    /** Corrida terminada → some a bolinha do passageiro. */
    fun clearCar(sessao: String) {
        // FieldValue.delete removes the three fields instead of nulling them.
        db().collection("sessoes").document(sessao).update(
            mapOf(
                "carLat" to FieldValue.delete(),
                "carLng" to FieldValue.delete(),
                "carAt" to FieldValue.delete()
            )
        )
    }

    /** Cancelamento pelo passageiro dentro dos 2min. */
    fun cancelledByClient(pedidoId: String, sessao: String) {
        // The pedido and session writes are two independent updates, not a batch; no time check is
        // made here.
        db().collection("pedidos").document(pedidoId).update(
            mapOf("status" to "cancelado", "canceladoAt" to FieldValue.serverTimestamp())
        )
        db().collection("sessoes").document(sessao).update(
            "pedidoStatus", "cancelado"
        )
    }

    /**
     * Link de acompanhamento do cliente a partir do pedido (#token&s=sessao).
     * Usa o token do pedido ou o do app. Null se faltar algo.
     */
    fun followLink(p: Pedido): String? {
        // The pedido's own token takes precedence over the cached one; e.g. token "abc" and
        // session "s1" give PAGE#abc&s=s1.
        val t = p.token ?: token ?: return null
        val s = p.sessao ?: return null
        return "$PAGE#$t&s=$s"
    }

    /** Resposta do motorista à sessão. */
    fun answer(id: String, situacao: String) {
        // respAt records server time of the driver's reply alongside the new situacao.
        db().collection("sessoes").document(id).update(
            mapOf("situacao" to situacao, "respAt" to FieldValue.serverTimestamp())
        )
    }

    /**
     * Tempo até chegar → aparece na página do passageiro.
     * Os minutos só entram no update se houver.
     */
    fun setEta(id: String, min: Int?, texto: String) {
        // A mutable map lets etaMin be added only when known; it is stored as Long.
        val data = HashMap<String, Any?>()
        data["etaTexto"] = texto
        min?.let { data["etaMin"] = it.toLong() }
        db().collection("sessoes").document(id).update(data)
    }

    /**
     * The alphabet leaves out look-alike characters (0, 1, i, l, o), giving 31 symbols; 20 are
     * drawn with SecureRandom.
     */
    private fun newToken(): String {
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        val rnd = SecureRandom()
        return (1..20).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * Missing fields fall back to defaults: nome "Cliente", agora true, status "novo", and
     * createdAt the current time (sessao uses 0 instead).
     */
    fun from(d: DocumentSnapshot): Pedido {
        val ts = d.get("createdAt") as? Timestamp
        val qn = d.get("quando") as? Timestamp
        return Pedido(
            id = d.id,
            nome = d.getString("nome") ?: "Cliente",
            fone = d.getString("fone").orEmpty(),
            de = d.getString("de").orEmpty(),
            deLat = d.getDouble("deLat"),
            deLng = d.getDouble("deLng"),
            para = d.getString("para").orEmpty(),
            agora = d.getBoolean("agora") ?: true,
            quando = qn?.toDate()?.time,
            repete = d.getBoolean("repete") ?: false,
            obs = d.getString("obs").orEmpty(),
            status = d.getString("status") ?: "novo",
            valor = d.getDouble("valor"),
            km = d.getDouble("km"),
            min = d.getLong("min")?.toInt(),
            pago = d.getBoolean("pago") ?: false,
            lembrado = d.getBoolean("lembrado") ?: false,
            createdAt = ts?.toDate()?.time ?: System.currentTimeMillis(),
            paraLat = d.getDouble("paraLat"),
            paraLng = d.getDouble("paraLng"),
            urgente = d.getBoolean("urgente") ?: false,
            sessao = d.getString("sessao"),
            token = d.getString("token")
        )
    }

    // --- preço ---------------------------------------------------------------
    data class Calc(val km: Double, val min: Int, val valor: Double, val exact: Boolean)

    /** Calcula o valor pela rota. Sem coordenadas, geocodifica o endereço.
     *  Null se não achar origem ou destino. */
    fun calc(p: Pedido, cfg: Config): Calc? {
        /**
         * A stored coordinate pair is used directly; if either half is missing, the address text
         * is geocoded.
         */
        val o = if (p.deLat != null && p.deLng != null) Routes.Place(p.deLat, p.deLng, p.de)
        else Routes.geocode(p.de)
        val d = if (p.paraLat != null && p.paraLng != null) Routes.Place(p.paraLat, p.paraLng, p.para)
        else Routes.geocode(p.para)
        if (o == null || d == null) return null
        val r = Routes.route(o, d)
        /**
         * The urgency fee is added on top of the route price from RouteMath, never folded into its
         * minimum.
         */
        val valor = RouteMath.price(r.km, cfg.partPerKm, cfg.partMin) + if (p.urgente) cfg.partUrg else 0.0
        val c = Calc(r.km, r.min, valor, r.exact)
        return c
    }

    // --- ações de status -----------------------------------------------------

    fun accept(p: Pedido, valor: Double?, km: Double?, min: Int?, done: (Boolean) -> Unit = {}) {
        // done reports only this pedido update; the session and client writes below are issued at
        // once, whatever its outcome.
        val dados = HashMap<String, Any?>()
        dados["status"] = "aceito"
        dados["decidedAt"] = FieldValue.serverTimestamp()
        valor?.let { dados["valor"] = it }
        km?.let { dados["km"] = it }
        min?.let { dados["min"] = it.toLong() }
        db().collection("pedidos").document(p.id).update(dados)
            .addOnSuccessListener { done(true) }
            .addOnFailureListener { done(false) }
        val ds = HashMap<String, Any?>()
        ds["aceitoAt"] = FieldValue.serverTimestamp()
        // agoraP is true when the ride has no scheduled time.
        ds["agoraP"] = p.quando == null   // corrida imediata
        valor?.let { ds["valor"] = it }
        sessaoStatus(p, "aceito", ds)
        // Only phones with at least 10 digits get a client record; the merge leaves existing
        // corridas and total untouched.
        if (p.clienteId.length >= 10) db().collection("clientes").document(p.clienteId).set(
            mapOf("nome" to p.nome, "fone" to p.fone, "visto" to FieldValue.serverTimestamp()),
            SetOptions.merge()
        )
    }
    /**
     * Same pattern as accept: done covers only the pedido write, and the session is marked
     * "recusado" regardless.
     */
    fun refuse(p: Pedido, done: (Boolean) -> Unit = {}) {
        db().collection("pedidos").document(p.id)
            .update(mapOf("status" to "recusado", "decidedAt" to FieldValue.serverTimestamp()))
            .addOnSuccessListener { done(true) }
            .addOnFailureListener { done(false) }
        sessaoStatus(p, "recusado")
    }
    /**
     * The pedido becomes "feito" while the session shows "concluido"; a repeating scheduled ride
     * also spawns next week's copy.
     */
    fun complete(p: Pedido) {
        db().collection("pedidos").document(p.id)
            .update(mapOf("status" to "feito", "doneAt" to FieldValue.serverTimestamp()))
        sessaoStatus(p, "concluido")
        nextWeek(p)
    }
    fun setValor(p: Pedido, v: Double) {
        db().collection("pedidos").document(p.id).update("valor", v)
    }

    fun markReminded(p: Pedido) {
        db().collection("pedidos").document(p.id).update("lembrado", true)
    }

    /**
     * Paying also forces status "feito", so a ride can be paid without being completed first.
     */
    fun pay(p: Pedido) {
        db().collection("pedidos").document(p.id)
            .update(mapOf("pago" to true, "status" to "feito", "paidAt" to FieldValue.serverTimestamp()))
        // The check on the in-memory status avoids a second repeat and session update when
        // complete already ran on a "feito" ride.
        if (p.status != "feito") { nextWeek(p); sessaoStatus(p, "concluido") }
        // cliente acumula corridas e total a cada recebimento.
        val cid = p.clienteId
        // Each call adds 1 ride and the fare (0 when valor is null) to the client totals, so
        // paying twice counts twice.
        if (cid.length >= 10) db().collection("clientes").document(cid).set(
            mapOf(
                "nome" to p.nome,
                "fone" to p.fone,
                "corridas" to FieldValue.increment(1),
                "total" to FieldValue.increment(p.valor ?: 0.0),
                "ultima" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        )
    }

    /**
     * Needs both a scheduled time and repete; e.g. quando at 08:00 on a Monday yields a new
     * accepted pedido at 08:00 the following Monday.
     */
    private fun nextWeek(p: Pedido) {
        val q = p.quando ?: return
        if (!p.repete) return
        db().collection("pedidos").add(
            HashMap<String, Any?>().apply {
                put("nome", p.nome); put("fone", p.fone); put("de", p.de); put("para", p.para)
                // The copy keeps pickup coordinates and price but not paraLat/paraLng, urgente,
                // sessao or token.
                p.deLat?.let { set("deLat", it) }; p.deLng?.let { set("deLng", it) }
                put("agora", false); put("quando", toTimestamp(q + 7 * DAY)); put("repete", true)
                put("obs", p.obs); put("status", "aceito"); put("createdAt", FieldValue.serverTimestamp())
                p.valor?.let { set("valor", it) }; p.km?.let { set("km", it) }; p.min?.let { set("min", it.toLong()) }
            }
        )
    }

    /** Cria uma particular já aceita. */
    fun create(
        nome: String, fone: String, de: String, para: String,
        quando: Long?, repete: Boolean, obs: String, valor: Double?,
        done: (Boolean) -> Unit
    ) {
        // done reflects only the pedido add; the client upsert runs independently.
        db().collection("pedidos").add(
            HashMap<String, Any?>().apply {
                put("nome", nome); put("fone", fone); put("de", de); put("para", para)
                put("agora", quando == null); quando?.let { put("quando", toTimestamp(it)) }
                // repete is stored true only for scheduled rides, since nextWeek needs a time to
                // shift.
                put("repete", repete && quando != null); put("obs", obs)
                put("status", "aceito"); put("createdAt", FieldValue.serverTimestamp())
                valor?.let { set("valor", it) }
            }
        ).addOnSuccessListener { done(true) }.addOnFailureListener { done(false) }
        val cid = fone.filter(Char::isDigit)
        if (cid.length >= 10) db().collection("clientes").document(cid).set(
            mapOf("nome" to nome, "fone" to fone, "visto" to FieldValue.serverTimestamp()),
            SetOptions.merge()
        )
    }

    fun delete(p: Pedido) {
        db().collection("pedidos").document(p.id).delete()
    }

    // --- textos --------------------------------------------------------------

    fun whenText(p: Pedido): String {
        // Yields "agora" for immediate rides, else "Hoje 14:30", "Amanhã 08:00", or a capitalised
        // weekday abbreviation with dd/MM and the time.
        val n = p.quando ?: return "agora"
        val hoje = Calendar.getInstance()
        val q = Calendar.getInstance().apply { timeInMillis = n }
        val hora = SimpleDateFormat("HH:mm", br).format(q.time)
        // Cloned so that adding a day does not move hoje itself.
        val amanha = (hoje.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
        val dia = when {
            q.sameDay(hoje) -> "Hoje"
            q.sameDay(amanha) -> "Amanhã"
            else -> SimpleDateFormat("EEE dd/MM", br).format(q.time)
                .replaceFirstChar { it.uppercase() }
        }
        return "$dia $hora" + if (p.repete) " · toda semana" else ""
    }

    /**
     * Compares year and day-of-year in the default time zone, so dates a year apart never match.
     */
    private fun Calendar.sameDay(o: Calendar) =
        get(Calendar.YEAR) == o.get(Calendar.YEAR) &&
                get(Calendar.DAY_OF_YEAR) == o.get(Calendar.DAY_OF_YEAR)

    /**
     * True only for scheduled rides falling on the calendar day after today.
     */
    fun isTomorrow(p: Pedido): Boolean {
        val q = p.quando ?: return false
        val amanha = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val d = Calendar.getInstance().apply { timeInMillis = q }
        return d.get(Calendar.YEAR) == amanha.get(Calendar.YEAR) &&
                d.get(Calendar.DAY_OF_YEAR) == amanha.get(Calendar.DAY_OF_YEAR)
    }

    fun confirmText(p: Pedido, valor: Double?, etaMin: Int? = null): String {
        // Price, time phrase and follow-up link are each optional pieces joined into one message.
        val v = valor?.let { " Valor: R$ ${Num.money(it)}." } ?: ""
        // Com link de acompanhamento, ele (e o cancelamento por 2min) vai na
        // mesma mensagem.
        val followup = followLink(p)
        val quando = if (p.quando == null)
            // Imediata: diz que já vai; o tempo até chegar entra só quando há.
            " Já estou indo" + (etaMin?.let { ", chego em ~$it min." } ?: ".")
        else " Te pego ${whenText(p).lowercase(br)}."
        // Greets by the first word of the name; a name without spaces is used whole.
        val head = "Olá, ${p.nome.substringBefore(' ')}! Corrida confirmada ✅ " +
                "${p.de} → ${p.para}.$quando$v"
        // Without a session or any token the message has no tracking part or cancellation notice.
        if (followup == null) return head
        // Imediata acompanha ao vivo (o GPS do carro aparece no mapa).
        val cancelAte = java.text.SimpleDateFormat("HH:mm", br).format(
            Date(System.currentTimeMillis() + CANCEL_MS)
        )
        val live = if (p.quando == null) " (o carro aparece no mapa)" else ""
        return "$head\n\nAcompanhe por aqui$live. Precisa cancelar? Você tem " +
                "2 minutos (até $cancelAte):\n$followup"
    }

    fun reminderText(p: Pedido): String {
        // Only the hour is shown, since the wording fixes the day as tomorrow.
        val h = SimpleDateFormat("HH:mm", br).format(Date(p.quando ?: 0))
        return "Olá, ${p.nome.substringBefore(' ')}! Lembrando da sua corrida amanhã às $h: ${p.de} → ${p.para}. Até lá! 🚗"
    }

    fun refuseText(p: Pedido): String =
        "Olá, ${p.nome.substringBefore(' ')}! Desculpe, não consigo fazer essa corrida agora. 🙏"

    /**
     * Value and Pix code are added only when present; the period follows the route or the value.
     */
    fun receiptText(p: Pedido, pixCode: String?): String {
        val v = p.valor?.let { ": R$ ${Num.money(it)}" } ?: ""
        val pix = pixCode?.let { "\nPix copia e cola:\n$it" } ?: ""
        return "Corrida ${p.de} → ${p.para}$v.$pix\nObrigado! 🚗"
    }

    // --- links ---------------------------------------------------------------

    fun whatsapp(ctx: Context, fone: String, msg: String) {
        // 10- or 11-digit numbers get country code 55; e.g. "(66) 99999-1234" becomes
        // 5566999991234, while longer numbers pass unchanged.
        val n = fone.filter(Char::isDigit).let { if (it.length in 10..11) "55$it" else it }
        val uri = Uri.parse("https://wa.me/$n?text=" + URLEncoder.encode(msg, "UTF-8"))
        // runCatching swallows the failure when no app can open the link, so nothing happens on
        // screen.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun navigate(ctx: Context, p: Pedido) {
        // Coordinates give a pinned geo URI; otherwise the pickup text plus a fixed city is sent
        // as a search query.
        val uri = if (p.deLat != null && p.deLng != null)
            Uri.parse("geo:${p.deLat},${p.deLng}?q=${p.deLat},${p.deLng}")
        else
            Uri.parse("geo:0,0?q=" + Uri.encode("${p.de}, Sinop, MT"))
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
