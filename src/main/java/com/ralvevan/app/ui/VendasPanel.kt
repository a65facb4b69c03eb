/*
 * Builds a live sales dashboard from two Firestore snapshot listeners, one on payments and one on
 * drivers, and rebuilds the whole column on every update. view() creates the column, detaches any
 * earlier listeners and subscribes. Each callback stores its list or error and calls draw(), which
 * derives the summary stats, conversion rate, sale list and rescue blocks from the cached lists.
 * Day and month windows use local midnight through Calendar. Cards with a usable phone get a
 * button that opens a wa.me link carrying a URL-encoded prepared message.
 */
package com.ralvevan.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.ralvevan.app.core.Num
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Painel "Vendas": resumo de hoje/7 dias/mês, conversão teste grátis → pagante,
 * lista de vendas pelo Mercado Pago (nome, tipo, valor, data) e atalhos de
 * WhatsApp com mensagem pronta:
 *  - agradecer cada venda;
 *  - chamar quem gerou o Pix e não pagou (últimos 7 dias);
 *  - lembrar quem vence nos próximos 3 dias (teste grátis ou assinatura).
 *
 * Regras:
 * - Só conta pagamento aprovado (status "approved" + aprovadoAt).
 * - O WhatsApp é aberto via wa.me com a mensagem pronta.
 */
class VendasPanel(private val act: Activity, private val k: Kit) {

    private val db get() = FirebaseFirestore.getInstance()
    private var regPay: ListenerRegistration? = null
    private var regDrv: ListenerRegistration? = null
    /**
     * Null means no payments snapshot has arrived yet, and draw() then shows only the loading
     * note.
     */
    private var pays: List<DocumentSnapshot>? = null
    /**
     * Null means the drivers snapshot has not arrived, so the conversion block, the expiring block
     * and phone lookups are skipped or return nothing.
     */
    private var drivers: List<DocumentSnapshot>? = null
    /**
     * Set only by the payments listener; while non-null, draw() shows just this warning and stops.
     */
    private var error: String? = null
    /**
     * Milliseconds in 24 hours, used for fixed-length windows rather than calendar arithmetic.
     */
    private val day = 86_400_000L
    private val fmtDayHour = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR"))
    private val fmtDay = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    /**
     * Assigned in view(); draw() runs only after that assignment, because an unset lateinit
     * throws.
     */
    private lateinit var col: LinearLayout

    /**
     * stop() runs before subscribing so that repeated view() calls do not stack listeners, and the
     * first draw() shows the loading state.
     */
    fun view(): LinearLayout {
        col = k.column(12)
        stop()
        draw()
        // Only the newest 500 payments by createdAt are loaded, so every total, including "Desde o
        // início", covers at most those.
        regPay = db.collection("pagamentos")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(500)
            .addSnapshotListener(act) { s, e ->
                if (e != null) error = "Não deu para carregar as vendas (${e.code}). Verifique a internet."
                else pays = s?.documents ?: emptyList()
                // The error branch keeps the previous payments list, but draw() still shows only
                // the warning.
                draw()
            }
        // Errors on the drivers listener are ignored, which keeps the last good list.
        regDrv = db.collection("drivers").addSnapshotListener(act) { s, e ->
            if (e == null) drivers = s?.documents ?: emptyList()
            draw()
        }
        return col
    }

    fun stop() {
        regPay?.remove(); regPay = null
        regDrv?.remove(); regDrv = null
    }

    // ---------- helpers ----------
    private fun ms(d: DocumentSnapshot, f: String): Long {
        // Accepts a Firestore Timestamp or a plain number taken as epoch milliseconds, and returns
        // 0 for anything else; callers treat 0 as missing.
        val v = d.get(f)
        return (v as? Timestamp)?.toDate()?.time
            ?: (d.get(f) as? Number)?.toLong() ?: 0L
    }

    private fun startOfDay(t: Long): Long {
        val c = Calendar.getInstance(); c.timeInMillis = t
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Midnight on the first of the month, moved back by back months; for example, with now on 15
     * March and back = 1 it returns 1 February at 00:00.
     */
    private fun startOfMonth(t: Long, back: Int = 0): Long {
        val c = Calendar.getInstance(); c.timeInMillis = startOfDay(t)
        c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, -back)
        return c.timeInMillis
    }

    /** Pagamento aprovado de verdade (status approved + carimbo de aprovação). */
    private fun approved(d: DocumentSnapshot): Boolean =
        d.getString("status") == "approved" && ms(d, "aprovadoAt") > 0L

    /**
     * A missing or non-numeric value counts as 0 in every total.
     */
    private fun valor(d: DocumentSnapshot): Double =
        (d.get("valor") as? Number)?.toDouble() ?: 0.0

    private fun money(v: Double): String = "R$ " + Num.money(v)

    // ---------- desenho ----------
    private fun draw() {
        // The whole panel is rebuilt on each snapshot, so no view state survives between draws.
        col.removeAllViews()
        k.put(col, k.pageTitle("Vendas"))

        if (error != null) { k.put(col, k.warn(error!!)); return }
        val p = pays
        if (p == null) { k.put(col, k.note("Carregando…")); return }

        val now = System.currentTimeMillis()
        // Sorted newest first, which the sale list and its 60-item cap rely on.
        val approved = p.filter { this.approved(it) }.sortedByDescending { ms(it, "aprovadoAt") }
        val today = startOfDay(now)
        // Starts six days before today's midnight, so the window covers today plus the six
        // previous days; for example, a Wednesday gives the previous Thursday at 00:00.
        val week = today - 6 * day
        val month = startOfMonth(now)
        val lastMonth = startOfMonth(now, 1)

        // ===== Resumo =====
        val res = k.block("Resumo")
        val row1 = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Today so far is compared with all of yesterday, the half-open range [today - day,
        // today).
        k.put(row1, stat("Hoje",
            salesBetween(approved, today), salesBetween(approved, today - day, today),
            "ontem"), 1f)
        // The seven days before the window, [week - 7 days, week), serve as the comparison.
        k.put(row1, stat("7 dias",
            salesBetween(approved, week), salesBetween(approved, week - 7 * day, week),
            "7 dias antes"), 1f)
        k.put(res, row1)
        val row2 = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // A partial current month is compared with the whole previous month.
        k.put(row2, stat("Este mês",
            salesBetween(approved, month), salesBetween(approved, lastMonth, month),
            "mês passado"), 1f)
        k.put(row2, stat("Desde o início", approved, null, null), 1f)
        k.put(res, row2)
        k.put(col, res)

        // ===== Taxa de conversão trial → pagante =====
        val drv = drivers
        if (drv != null) {
            val paidDrivers = approved.mapNotNull { it.getString("driverId") }.toSet()
            // A driver counts as registered only when createdAt is a Timestamp, the same test used
            // for paidCount.
            val registered = drv.count { it.getTimestamp("createdAt") != null }
            // Only registered drivers present in the drivers list count, as in the total. Payments
            // whose driverId matches no registered driver are left out.
            val paidCount = drv.count { it.getTimestamp("createdAt") != null && paidDrivers.contains(it.id) }
            // Rounded to a whole percent; for example, 3 of 7 gives 42.857, shown as 43. With no
            // registered drivers the rate is 0, avoiding a division by zero.
            val pct = if (registered > 0) Math.round(paidCount * 100.0 / registered) else 0L
            val conv = k.block("Teste grátis → pagante")
            k.put(conv, k.text("$paidCount de $registered motoristas pagaram pelo Mercado Pago (${pct}%)",
                15f, bold = true))
            k.put(conv, k.note(
                "Conta só pagamentos pelo app (Pix/cartão). Quem você liberou à mão no painel Motoristas não entra."
            ))
            k.put(col, conv)
        }

        // ===== Lista de vendas =====
        val list = k.block("Vendas (${approved.size})")
        if (approved.isEmpty()) k.put(list, k.note("Nenhuma venda pelo Mercado Pago ainda."))
        for (d in approved.take(60)) k.put(list, saleCard(d))
        if (approved.size > 60) k.put(list, k.note("Mostrando as 60 mais recentes."))
        k.put(col, list)

        // ===== Mas e quem…? (oportunidades de resgate) =====
        buildRescue(col, p, now)

        k.put(
            col,
            k.note(
                "O aviso de venda chega no seu celular na hora em que o pagamento cai " +
                    "(o KMBom precisa estar com a acessibilidade ligada). O botão do WhatsApp " +
                    "abre o seu WhatsApp com a mensagem pronta: você só confere e envia."
            )
        )
    }

    /**
     * A half-open range [from, to). The default upper bound makes the range open-ended, as used
     * for "since today", "since week" and "since month".
     */
    private fun salesBetween(list: List<DocumentSnapshot>, from: Long, to: Long = Long.MAX_VALUE) =
        list.filter { ms(it, "aprovadoAt").let { t -> t in from until to } }

    private fun stat(label: String, cur: List<DocumentSnapshot>, prev: List<DocumentSnapshot>?, prevLabel: String?): View {
        val c = k.column(2)
        c.background = k.rounded(Palette.surface2, 12, Palette.line)
        c.setPadding(k.dp(12), k.dp(10), k.dp(12), k.dp(10))
        val total = cur.sumOf { valor(it) }
        k.put(c, k.text(label.uppercase(), 10.5f, Palette.muted, bold = true).also {
            it.setLetterSpacing(0.06f)
        })
        k.put(c, k.text(money(total), 20f, bold = true))
        // Pluralizes, so 1 gives "1 venda" and 0 or 2 give "vendas".
        k.put(c, k.text("${cur.size} venda" + if (cur.size == 1) "" else "s", 12f, Palette.muted))
        if (prev != null && prevLabel != null) {
            val prevTotal = prev.sumOf { valor(it) }
            val (txt, color) = when {
                // Totals within one cent count as equal, which absorbs floating-point drift from
                // summing doubles.
                kotlin.math.abs(total - prevTotal) < 0.01 -> "= igual a $prevLabel" to Palette.muted
                total > prevTotal -> "▲ ${money(total - prevTotal)} a mais que $prevLabel" to Palette.ok
                else -> "▼ ${money(prevTotal - total)} a menos que $prevLabel" to Palette.no
            }
            k.put(c, k.text(txt, 11.5f, color))
        }
        // The wrapper adds side padding so the two weighted cards in a row have a gap; -1 and -2
        // are MATCH_PARENT and WRAP_CONTENT.
        val w = LinearLayout(act)
        w.setPadding(k.dp(3), 0, k.dp(3), 0)
        w.addView(c, LinearLayout.LayoutParams(-1, -2))
        return w
    }

    private fun saleCard(d: DocumentSnapshot): View {
        val nome = d.getString("nome")
        val first = firstName(nome)
        // Any tipo other than "cartao", including a missing one, is shown as Pix.
        val tipo = if (d.getString("tipo") == "cartao") "Cartão" else "Pix"
        // A missing dias is displayed as 30.
        val dias = (d.get("dias") as? Number)?.toInt() ?: 30
        // A zero result means novoUntil is absent, so both the card and the message leave out the
        // "liberado até" date.
        val until = ms(d, "novoUntil")
        val body = money(valor(d)) + " · " + tipo + " · $dias dias · " +
            fmtDayHour.format(Date(ms(d, "aprovadoAt"))) +
            if (until > 0) "\nLiberado até ${fmtDay.format(Date(until))}" else ""
        val wa = "Oi, $first! 🙌 Recebemos seu pagamento de ${money(valor(d))}." +
            (if (until > 0) " Seu KMBom está liberado até ${fmtDay.format(Date(until))}." else "") +
            " Obrigado por confiar na gente! Qualquer dúvida, é só responder esta mensagem. Boas corridas!"
        // The phone comes from the drivers list by driverId, so the button is missing until
        // drivers load or when the id is unknown.
        return personCard(nome, body, Palette.ok, phoneOf(d.getString("driverId")), "Agradecer no WhatsApp", wa)
    }

    /** Card padrão (nome + linha + botão de WhatsApp) usado em vendas e resgates. */
    private fun personCard(nome: String?, line: String, lineColor: Int, phone: String?, btn: String, msg: String): View {
        val c = k.column(6)
        c.background = k.rounded(Palette.surface2, 12, Palette.line)
        c.setPadding(k.dp(12), k.dp(11), k.dp(12), k.dp(11))
        k.put(c, k.text(nome?.takeIf { it.isNotBlank() } ?: "(sem nome)", 15f, bold = true))
        k.put(c, k.text(line, 12.5f, lineColor, bold = true).also {
            it.setLineSpacing(0f, 1.12f)
        })
        // waNumber normalizes the phone, and a null result replaces the button with a "no phone"
        // note.
        val num = waNumber(phone)
        if (num != null) {
            k.put(c, k.text(btn, 13f, Color.parseColor("#062B14"), bold = true).also { t ->
                t.gravity = Gravity.CENTER
                t.setPadding(k.dp(6), k.dp(9), k.dp(6), k.dp(9))
                t.background = k.rounded(Color.parseColor("#25D366"), 9)
                t.isClickable = true
                t.setOnClickListener {
                    // runCatching swallows a failed launch, for example when nothing can handle
                    // the URL, so the tap then does nothing.
                    runCatching {
                        act.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://wa.me/$num?text=" + URLEncoder.encode(msg, "UTF-8"))
                            )
                        )
                    }
                }
            })
        } else {
            k.put(c, k.note("Sem telefone no cadastro."))
        }
        return c
    }

    private fun phoneOf(driverId: String?): String? {
        if (driverId == null) return null
        // A linear search through the cached drivers, run once per card.
        return drivers?.firstOrNull { it.id == driverId }?.getString("phone")
    }

    // ---------- oportunidades de resgate ("mas e quem…?") ----------
    /** Blocos: Pix que ficaram sem pagar e vencimentos próximos. */
    private fun buildRescue(col: LinearLayout, p: List<DocumentSnapshot>, now: Long) {
        // A rolling 7 × 24 hours back from now, unlike the midnight-based window in the summary.
        val week = now - 7 * day

        // (A) Pix pendente já expirado, cancelado ou rejeitado nos últimos 7 dias,
        // de quem não teve venda aprovada depois disso. Um card por motorista.
        val lastApproved = p.filter { approved(it) }.groupBy { it.getString("driverId") }
            .mapValues { e -> e.value.maxOf { ms(it, "aprovadoAt") } }
        // Keeps a payment when it is pending with a numeric expiresAt already past, or cancelled
        // or rejected, was created within the window, and has no approval at or after its
        // creation. For example, approval at T1 followed by an expired Pix at T2 > T1 is kept, but
        // a later approval at T3 > T2 drops it. distinctBy keeps the first entry per driver, which
        // is the newest attempt because p is ordered by createdAt descending.
        val abandoned = p.filter { d ->
            val st = d.getString("status")
            val created = ms(d, "createdAt")
            (st == "pending" && (d.get("expiresAt") as? Number)?.toLong()?.let { it < now } == true
                || st == "cancelled" || st == "rejected") &&
                created > week &&
                (lastApproved[d.getString("driverId")] ?: 0L) < created
        }.distinctBy { it.getString("driverId") }
        val abandonedBlock = k.block("Pix que ficaram sem pagar · 7 dias (${abandoned.size})")
        if (abandoned.isEmpty()) k.put(abandonedBlock, k.note("Ninguém desistiu no meio nos últimos 7 dias."))
        for (d in abandoned) {
            val first = firstName(d.getString("nome"))
            k.put(abandonedBlock, personCard(
                d.getString("nome"),
                "${money(valor(d))} · gerou o Pix ${fmtDayHour.format(Date(ms(d, "createdAt")))} e não pagou",
                Palette.neg, phoneOf(d.getString("driverId")), "Chamar no WhatsApp",
                "Oi, $first! Vi que você gerou o Pix do KMBom e não chegou a pagar. " +
                    "Ficou alguma dúvida? Posso te ajudar por aqui."
            ))
        }
        k.put(col, abandonedBlock)

        // (B) Teste grátis ou assinatura que vence nos próximos 3 dias.
        val drv = drivers
        // Without a drivers snapshot the expiring block is left out entirely.
        if (drv == null) return
        // The end date is until for status "ok" and createdAt plus 3 days for "trial"; any other
        // status gives 0 and falls outside the window. Only end dates inside [now, now + 3 days]
        // qualify; for example, a trial created 2 days ago ends in 1 day and is listed, while one
        // already past is not.
        val expiring = drv.mapNotNull { d ->
            val till = when (d.getString("status")) {
                "ok" -> d.getTimestamp("until")?.toDate()?.time ?: 0L
                "trial" -> (d.getTimestamp("createdAt")?.toDate()?.time ?: 0L) + 3 * day
                else -> 0L
            }
            if (now <= till && till <= now + 3 * day)
                Triple(d, till, d.getString("status") == "trial") else null
        }.sortedBy { it.second }
        val expiringBlock = k.block("Vencem nos próximos 3 dias (${expiring.size})")
        if (expiring.isEmpty()) k.put(expiringBlock, k.note("Ninguém vence nos próximos 3 dias."))
        for ((d, till, isTrial) in expiring) {
            // Driver documents use the fields "name" and "phone", while payment documents use
            // "nome".
            val first = firstName(d.getString("name"))
            val expDay = fmtDayHour.format(Date(till))
            k.put(expiringBlock, personCard(
                d.getString("name"),
                (if (isTrial) "Teste grátis acaba " else "Assinatura vence ") + expDay,
                Palette.neg, d.getString("phone"), "Lembrar no WhatsApp",
                if (isTrial) "Oi, $first! Seu teste grátis do KMBom acaba em $expDay. " +
                    "Para continuar usando, é só pagar pelo app em Perfil → Pagamento. " +
                    "Qualquer dúvida, me chama aqui!"
                else "Oi, $first! Sua assinatura do KMBom vence em $expDay. " +
                    "Para não parar, é só renovar pelo app em Perfil → Pagamento. " +
                    "Os dias novos somam a partir do vencimento."
            ))
        }
        k.put(col, expiringBlock)
    }

    /** Primeiro nome, bem legível para abrir a mensagem com conversa. */
    private fun firstName(n: String?): String =
        n?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "tudo bem"

    /** Telefone BR → número completo pro wa.me (55 + DDD + número). */
    private fun waNumber(phone: String?): String? {
        // Keeps digits only. Ten or eleven digits, meaning area code plus number, get the 55
        // prefix; twelve or thirteen digits already starting with 55 pass through unchanged; any
        // other length gives null. For example, "(11) 91234-5678" has 11 digits and becomes
        // "5511912345678".
        val digits = phone?.filter { it.isDigit() } ?: return null
        return when {
            digits.length in 10..11 -> "55$digits"
            digits.length in 12..13 && digits.startsWith("55") -> digits
            else -> null
        }
    }
}
