/*
 * Builds the owner's screen for managing driver licenses, kept live by a snapshot listener on the
 * Firestore "drivers" collection that redraws the whole column on every change. Each snapshot is
 * split by status and by computed expiry into trial, paid, expired, pending and blocked sections.
 * Each card's buttons write status, until and decidedAt back to that driver's document, and the
 * listener then redraws the list. A payment block shows and edits the price and Pix settings kept
 * in meta/app and lists recent payments. view() first removes any earlier listener through stop(),
 * so only one listener runs at a time.
 */
package com.ralvevan.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ralvevan.app.core.Num
import com.ralvevan.app.license.Pagamento
import com.ralvevan.app.license.Updates
import com.ralvevan.app.license.toTimestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

// Lista de motoristas e liberações.
// Lê a coleção "drivers" ao vivo e deixa liberar, dar dias, bloquear e apagar.

internal class DriversPanel(private val act: Activity, private val k: Kit) {

    /**
     * A getter, so each use calls getInstance() and gets the default Firestore instance.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * One day in milliseconds (86,400,000), used for every expiry and days-left calculation.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * The single active list listener; stop() removes it and clears it.
     */
    private var reg: ListenerRegistration? = null
    /**
     * Kept so editPay can refresh the price text in place; every redraw builds a new payBlock and
     * replaces it.
     */
    private var payNote: TextView? = null

    fun view(): LinearLayout {
        val col = k.column(12)

        k.put(col, k.pageTitle("Motoristas"))
        // Placeholder until the first snapshot arrives; the callback clears the column before
        // drawing.
        k.put(col, k.note("Carregando…"))
        stop()
        // The listener is tied to the Activity, so Firestore removes it when the activity stops.
        // Ordering by createdAt also drops documents that lack that field.
        reg = db.collection("drivers").orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener(act) { snap, err ->
                col.removeAllViews()
                // The title is added again because removeAllViews above cleared it.
                k.put(col, k.pageTitle("Motoristas"))
                if (err != null) {
                    // On error only the title and this warning remain; no sections or payment
                    // block are drawn.
                    k.put(col, k.warn("Não deu para carregar a lista (${err.code}). Verifique a internet."))
                    return@addSnapshotListener
                }
                // One instant for the whole snapshot, so grouping and the "Liberar" actions agree.
                // give() still takes the later of this and the real click time, so a stale value
                // never shortens a license.
                val now = System.currentTimeMillis()
                val docs = snap?.documents ?: emptyList()

                // Keeps documents with the given status whose expiry is still ahead. A trial
                // created at time T stays here until T + 3 days.
                fun group(st: String) = docs.filter {
                    it.getString("status") == st && until(it) > now
                }

                val trials = group("trial")
                val paid = group("ok")
                // Trial or paid documents whose expiry has passed. An "ok" document without an
                // until field gets 0 from until() and lands here.
                val expired = docs.filter {
                    (it.getString("status") == "trial" || it.getString("status") == "ok") &&
                        until(it) <= now
                }

                k.put(col, payBlock())
                // For trials, the paid 30 days start from now; the remaining trial days are not
                // added.
                k.put(col, section("Em teste (3 dias grátis)", trials) { listOf(
                    Btn("Liberar 30 dias", true) { d -> give(d, now) },
                    Btn("Dar dias", true) { d -> askDays(d) },
                    Btn("Bloquear", false) { d -> block(d) }
                ) })
                // Passes the current expiry, so 5 days left becomes 35. If it has already passed,
                // give() starts from now.
                k.put(col, section("Liberados", paid) { listOf(
                    Btn("+30 dias", true) { d -> give(d, until(d)) },
                    Btn("Dar dias", true) { d -> askDays(d) },
                    Btn("Bloquear", false) { d -> block(d) }
                ) })
                k.put(col, section("Vencidos", expired) { listOf(
                    Btn("Liberar +30", true) { d -> give(d, now) },
                    Btn("Dar dias", true) { d -> askDays(d) },
                    Btn("Bloquear", false) { d -> block(d) },
                    Btn("Apagar", false) { d -> confirmDelete(d) }
                ) })

                // Pending documents are grouped only by status, with no date check, and the
                // section is hidden when empty.
                val pend = docs.filter { it.getString("status") == "pend" }
                if (pend.isNotEmpty()) {
                    k.put(col, section("Aguardando (teste já usado no celular)", pend) {
                        listOf(Btn("Liberar 30 dias", true) { d -> give(d, now) }, Btn("Recusar", false) { d -> block(d) })
                    })
                }
                // Blocked documents have status "no". A status other than trial, ok, pend or no
                // appears in no section.
                val blocked = docs.filter { it.getString("status") == "no" }
                k.put(col, section("Bloqueados", blocked) {
                    listOf(Btn("Liberar 30 dias", true) { d -> give(d, now) })
                })
                k.put(col, k.note(
                    "Quem abre o app pela primeira vez ganha 3 dias grátis (um por celular), " +
                    "sem você aprovar. Cada liberação paga vale 30 dias, contados da hora em que " +
                    "você libera; “+30 dias” soma a partir do vencimento. No vencimento o app do " +
                    "motorista trava sozinho (hora do servidor). Bloquear vale na próxima " +
                    "conferência (no máximo 3 h). “Dar dias” soma dias ao vencimento (ex.: compensar " +
                    "quando o app ficou parado — Termos 7.3)."))
                val me = k.block("Sua conta")
                k.put(me, k.note(
                    "Você entrou com a conta Google do dono. Só ela pode liberar e bloquear motoristas."))
                k.put(col, me)
            }
        return col
    }

    /**
     * Calling this twice does nothing the second time, because reg is set to null.
     */
    fun stop() {
        reg?.remove()
        reg = null
    }

    /**
     * One card action: its label, whether it gets the primary style, and the handler that receives
     * the card's snapshot.
     */
    private class Btn(val label: String, val primary: Boolean, val onClick: (DocumentSnapshot) -> Unit)

    // Data final da licença: "trial" = criado + 3 dias; "ok" = campo until.
    private fun until(d: DocumentSnapshot): Long = when (d.getString("status")) {
        "trial" -> (d.getTimestamp("createdAt")?.toDate()?.time ?: (Long.MAX_VALUE / 2)) + 3 * day
        "ok" -> d.getTimestamp("until")?.toDate()?.time ?: 0L
        else -> 0L
    }

    /**
     * acts is called once per card, so each card builds its own Btn list. The header shows the
     * count, and an empty list shows "Nenhum.".
     */
    private fun section(title: String, docs: List<DocumentSnapshot>, acts: () -> List<Btn>): View {
        val v = k.block("$title (${docs.size})")
        if (docs.isEmpty()) k.put(v, k.note("Nenhum."))
        for (d in docs) k.put(v, card(d, acts()))
        return v
    }

    private fun card(d: DocumentSnapshot, acts: List<Btn>): View {
        val box = k.column(6)
        box.background = k.rounded(Palette.surface2, 12, Palette.line)
        box.setPadding(k.dp(12), k.dp(11), k.dp(12), k.dp(11))

        k.put(box, k.text(d.getString("name") ?: "(sem nome)", 15f, bold = true))
        k.put(box, k.text("📞 " + (d.getString("phone") ?: "—"), 12.5f, Palette.muted)
            .also { it.setTextIsSelectable(true) })
        k.put(box, k.text("✉ " + (d.getString("email") ?: "—"), 12.5f, Palette.muted)
            .also { it.setTextIsSelectable(true) })
        k.put(box, k.text(
            "${d.getString("device") ?: "?"} · ${d.getString("code") ?: "?"}",
            12.5f, Palette.muted))
        k.put(box, k.text(whenLine(d), 12f, Palette.muted))

        // Quanto falta do período (teste ou liberação paga).
        val st = d.getString("status")
        // Only trial and paid documents show an expiry line.
        if (st == "trial" || st == "ok") {
            val u = until(d)
            // Rounds up. For example, 25 hours left is 1.04 days, shown as 2; 1 hour left shows as
            // 1; any past expiry gives 0 or less.
            val daysLeft = Math.ceil((u - System.currentTimeMillis()).toDouble() / day).toInt()
            val df = java.text.SimpleDateFormat("dd/MM 'às' HH:mm", java.util.Locale("pt", "BR"))
            val (txt, col) = when {
                // u is 0 only for an "ok" document with no until field.
                u <= 0L -> "Sem prazo (cadastro antigo, de antes dos 30 dias)" to Palette.muted
                // Otherwise, 3 or fewer days left uses Palette.neg and more than 3 uses
                // Palette.ok.
                daysLeft <= 0 -> "Venceu ${df.format(java.util.Date(u))}" to Palette.no
                else -> ("Vence ${df.format(java.util.Date(u))} · faltam $daysLeft dia" +
                    (if (daysLeft == 1) "" else "s")) to (if (daysLeft <= 3) Palette.neg else Palette.ok)
            }
            k.put(box, k.text(txt, 12.5f, col, true))
        }

        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = 8
            gravity = Gravity.CENTER_VERTICAL
        }
        // Every button has layout weight 1, so the buttons share the row width equally.
        for (b in acts) {
            val tv = k.text(b.label, 13f, if (b.primary) Palette.brandInk else Palette.no, true)
            tv.gravity = Gravity.CENTER
            tv.setPadding(k.dp(6), k.dp(9), k.dp(6), k.dp(9))
            tv.background = if (b.primary) k.rounded(Palette.brand, 9)
            else k.rounded(Palette.surface, 9, Palette.alpha(Palette.no, 115))
            tv.isClickable = true
            // The handler gets the snapshot from render time; the actions compute from its fields,
            // not from a fresh read.
            tv.setOnClickListener { b.onClick(d) }
            k.put(row, tv, 1f)
        }
        if (acts.isNotEmpty()) k.put(box, row)
        return box
    }

    /**
     * Builds the activity line from whichever fields exist. A field that is not stored as a
     * Timestamp is skipped, and the result may be empty.
     */
    private fun whenLine(d: DocumentSnapshot): String {
        val df = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale("pt", "BR"))
        fun t(field: String) = d.get(field)?.let {
            (it as? com.google.firebase.Timestamp)?.toDate()?.let { dd -> df.format(dd) }
        }
        val parts = listOfNotNull(
            t("createdAt")?.let { "entrou $it" },
            t("termsAt")?.let { "aceitou o aviso $it (v${d.getString("termsVersion") ?: "?"})" },
            t("lastCheck")?.let { "conferiu $it" },
            d.getString("appVersion")?.let { "versão $it" }
        )
        return parts.joinToString(" · ")
    }

    private fun give(d: DocumentSnapshot, from: Long) {
        // For example, a license expiring in 5 days with from = its expiry ends 35 days from now.
        // One that expired 2 days ago gets 30 days from now.
        val until = maxOf(from, System.currentTimeMillis()) + 30 * day
        save(d, mapOf("status" to "ok", "until" to toTimestamp(until),
            "decidedAt" to FieldValue.serverTimestamp()))
    }

    private fun askDays(d: DocumentSnapshot) {
        val input = EditText(act).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "Quantos dias? Ex.: 2"
            setPadding(k.dp(18), k.dp(12), k.dp(18), k.dp(12))
        }
        AlertDialog.Builder(act)
            .setTitle("Dar dias para ${d.getString("name") ?: "o motorista"}")
            .setMessage("Os dias somam ao vencimento atual. Se já venceu, contam a partir de agora.")
            .setView(input)
            .setPositiveButton("Dar") { _, _ ->
                val n = input.text.toString().toIntOrNull()
                // Empty, non-numeric or out-of-range input only shows a toast, and nothing is
                // saved.
                if (n == null || n !in 1..365) {
                    Toast.makeText(act, "Escreva um número de 1 a 365.", Toast.LENGTH_LONG).show()
                } else {
                    // until() is 0 for pend or blocked documents, so those count from now. A trial
                    // counts from its trial end. Either way the status becomes "ok": 2 days on a
                    // trial ending tomorrow gives a paid license ending in 3 days.
                    val until = maxOf(until(d), System.currentTimeMillis()) + n * day
                    save(d, mapOf("status" to "ok", "until" to toTimestamp(until),
                        "decidedAt" to FieldValue.serverTimestamp()))
                    Toast.makeText(act, "+$n dia${if (n == 1) "" else "s"} para ${d.getString("name") ?: "o motorista"}",
                        Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Preço e chave Pix que o motorista vê. Ficam em meta/app — mudam
     *  na hora, sem precisar de versão nova. */
    private fun payBlock(): View {
        val b = k.block("Pagamento que o motorista vê")
        // Builds a new note each time; payNote always points at the latest one.
        payNote = k.note(payText())
        k.put(b, payNote!!)
        k.put(b, k.button("Editar preço e chave Pix", false) { editPay() })
        k.put(b, k.button("Pagamentos pelo Mercado Pago", false) { showPayments() })
        return b
    }

    /** Lista os 40 pagamentos mais recentes da coleção "pagamentos". */
    private fun showPayments() {
        // This is a single read, not live, so the dialog does not change after it opens.
        db.collection("pagamentos").orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(40).get()
            .addOnSuccessListener { snap ->
                val df = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale("pt", "BR"))
                val docs = snap.documents
                val pagos = docs.filter { it.getString("status") == "approved" }
                // The total counts only approved payments, while the list below shows every
                // status. A missing valor counts as 0.
                val total = pagos.sumOf { it.getDouble("valor") ?: 0.0 }
                val sep = System.lineSeparator()
                val corpo = docs.joinToString(sep) { d ->
                    val quando = d.getTimestamp("createdAt")?.toDate()
                        ?.let { df.format(it) } ?: "—"
                    // Uses the name when it is not blank, otherwise the email, otherwise an empty
                    // string.
                    val quem = d.getString("nome")?.takeIf { n -> n.isNotBlank() }
                        ?: d.getString("email").orEmpty()
                    val valor = (d.getDouble("valor") ?: 0.0).let { v -> Num.money(v) }
                    val situa = Pagamento.statusLabel(d.getString("status").orEmpty())
                    "$quando · $quem · R$ $valor · $situa"
                }
                AlertDialog.Builder(act)
                    .setTitle("Pagamentos (Mercado Pago)")
                    .setMessage(
                        if (corpo.isBlank()) "Nenhum pagamento ainda."
                        else "Pagos nesta lista: ${pagos.size} · R$ ${Num.money(total)}" +
                            sep + sep + corpo)
                    .setPositiveButton("Fechar", null).show()
            }
            .addOnFailureListener {
                Toast.makeText(act, "Não carregou: verifique a internet.", Toast.LENGTH_LONG).show()
            }
    }

    private fun payText(): String {
        val p = Updates.pay(act)
        // With a price of 0 or less, nothing else is shown. The "de" price appears only when it is
        // higher than the price.
        return if (p.preco > 0) {
            val de = if (p.precoDe > p.preco) " (de R$ ${Num.money(p.precoDe)})" else ""
            val chave = p.pixChave.ifBlank { "sem chave" }
            val mp = if (Updates.payUrl(act) != null) "ligado" else "desligado"
            "R$ ${Num.money(p.preco)} por 30 dias$de · Pix: $chave · Mercado Pago: $mp"
        } else "Ainda sem preço e chave Pix: o motorista só vê o botão do WhatsApp."
    }

    private fun editPay() {
        val p = Updates.pay(act)
        // A price of 0 shows an empty field, not "0", through priceText.
        val preco = payField("Preço (ex.: 29,90)", priceText(p.preco), decimal = true)
        val de = payField("Preço riscado “de” (opcional, ex.: 39,90)", priceText(p.precoDe), decimal = true)
        val chave = payField("Chave Pix", p.pixChave, decimal = false)
        val titular = payField("Nome do titular (aparece ao lado)", p.pixTitular, decimal = false)
        val cfg = Updates.payUrl(act)
        val url = payField("Endereço do porteiro (https://…workers.dev) — vazio = só Pix manual",
            cfg ?: "", decimal = false)
        val view = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.dp(18), k.dp(8), k.dp(18), 0)
            addView(preco)
            addView(de)
            addView(chave)
            addView(titular)
            addView(url)
        }
        AlertDialog.Builder(act)
            .setTitle("Preço e chave Pix")
            .setMessage("Aparece na tela do motorista quando o teste ou a liberação vence. " +
                "Muda na hora, sem versão nova.")
            .setView(view)
            .setPositiveButton("Salvar") { _, _ ->
                val up = url.text.toString().trim().trimEnd('/').take(200)
                val data = mapOf(
                    "preco" to parsePrice(preco.text.toString()),
                    "precoDe" to parsePrice(de.text.toString()),
                    "pixChave" to chave.text.toString().trim().take(120),
                    "pixTitular" to titular.text.toString().trim().take(80),
                    "payUrl" to (up.takeIf { it.startsWith("https://") }.orEmpty())
                )
                // Merge keeps any other fields of meta/app unchanged.
                db.collection("meta").document("app").set(data, SetOptions.merge())
                    .addOnSuccessListener {
                        // The note is rebuilt only after Updates.refresh, so payText reads the new
                        // values.
                        Updates.refresh(act) {
                            Toast.makeText(act, "Salvo ✓", Toast.LENGTH_SHORT).show()
                            payNote?.text = payText()
                        }
                    }
                    .addOnFailureListener {
                        Toast.makeText(act, "Não salvou: verifique a internet.", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun payField(hint: String, value: String, decimal: Boolean) = EditText(act).apply {
        this.hint = hint
        setText(value)
        inputType = if (decimal) android.text.InputType.TYPE_CLASS_NUMBER or
            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL else
            android.text.InputType.TYPE_CLASS_TEXT
    }

    private fun priceText(v: Double) = if (v > 0) Num.money(v) else ""

    /** Aceita "29,90", "29.90" ou "R$ 29,90" e devolve o valor limitado a 0..9999. */
    private fun parsePrice(raw: String): Double {
        // "R$ 29,90" becomes "29,90".
        val s = raw.trim().replace("R$", "").trim()
        // With a comma, dots are treated as thousands separators: "1.234,56" becomes "1234.56".
        // Without a comma, "29.90" stays as is.
        val norm = if (s.contains(',')) s.replace(".", "").replace(",", ".") else s
        // Unparsable text becomes 0; values are clamped, so 12000 becomes 9999.
        return (norm.toDoubleOrNull() ?: 0.0).coerceIn(0.0, 9999.0)
    }

    private fun confirmDelete(d: DocumentSnapshot) {
        AlertDialog.Builder(act)
            .setMessage("Apagar o cadastro de ${d.getString("name") ?: "este motorista"} " +
                "(${d.getString("code") ?: ""})? O app dele volta para a tela de pedido.")
            .setPositiveButton("Apagar") { _, _ ->
                d.reference.delete().addOnFailureListener {
                    Toast.makeText(act, "Não apagou: verifique a internet.", Toast.LENGTH_LONG).show()
                }
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun block(d: DocumentSnapshot) {
        // The until field stays in place; a later "Liberar 30 dias" from the blocked section
        // counts from now.
        save(d, mapOf("status" to "no", "decidedAt" to FieldValue.serverTimestamp()))
    }

    private fun save(d: DocumentSnapshot, data: Map<String, Any>) {
        // update() fails if the document no longer exists, and that shows the same toast. Success
        // is visible only through the listener redraw.
        d.reference.update(data).addOnFailureListener {
            Toast.makeText(act, "Não salvou: verifique a internet.", Toast.LENGTH_LONG).show()
        }
    }
}
