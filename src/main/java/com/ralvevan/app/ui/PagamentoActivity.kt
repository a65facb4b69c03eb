/*
 * Shows the payment screen for a 30-day license: current status, price, a Pix section and recent
 * payments, all rebuilt by draw whenever state changes. With a payment link configured, autoPix
 * creates a charge through Pagamento.gerar and shows its QR code and copy-paste code. Payment is
 * then detected two ways: a poll that calls Pagamento.conferir until the charge expires, and a
 * Firestore listener that fires when the driver document's "until" moves forward. Either path ends
 * in paid, which refreshes the license and shows a confirmation. Without a link, manualPix shows a
 * fixed Pix key instead, and the poll and listener only run between onStart and onStop.
 */
package com.ralvevan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvevan.app.core.Num
import com.ralvevan.app.license.License
import com.ralvevan.app.license.Pagamento
import com.ralvevan.app.license.Updates
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PagamentoActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every view helper goes through it, so no drawing can happen before
     * that.
     */
    private lateinit var kit: Kit
    /**
     * Content column inside the ScrollView; draw empties and refills it on every call.
     */
    private lateinit var body: LinearLayout
    /**
     * Runs poll on the main thread; onDestroy drops every pending callback on it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val br = Locale("pt", "BR")

    /**
     * Charge currently waiting for payment. Non-null makes autoPix show the QR and makes onStart
     * resume polling; cleared on expiry or payment.
     */
    private var pix: Pagamento.Pix? = null
    /**
     * Zero until a payment is confirmed on this screen, then the license expiry in ms. Non-zero
     * shows the success box; generating a new Pix resets it to 0.
     */
    private var paidUntil: Long = 0
    /**
     * Label shown on the pressed button while a request is running; non-null makes further taps
     * return at once.
     */
    private var busy: String? = null
    /**
     * Message from the last gerar or conferir call, shown by draw below the Pix section; cleared
     * when a new request starts.
     */
    private var error: String? = null
    private var items: List<Pagamento.Item> = emptyList()
    /**
     * "until" seen in the previous snapshot. Null before the first one, so the first snapshot only
     * sets a baseline and is never taken as a payment. It is kept across onStop, so the first
     * snapshot after a restart is compared with the last value seen before.
     */
    private var lastUntil: Long? = null
    private var watch: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kit = Kit(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Palette.bg) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(kit.dp(10), kit.dp(12), kit.dp(14), kit.dp(6))
            addView(kit.text("‹", 30f, Palette.fg, bold = true).apply {
                setPadding(kit.dp(8), 0, kit.dp(12), 0); isClickable = true; setOnClickListener { finish() }
                contentDescription = "Voltar"
            })
            addView(kit.title("Pagamento", 20f))
        })
        body = kit.column(14).apply { setPadding(kit.dp(18), kit.dp(6), kit.dp(18), kit.dp(24)) }
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(body) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        draw()
        // Each async callback checks isFinishing so no redraw runs on a closing screen.
        Updates.refresh(this) { if (!isFinishing) draw() }
        loadList()
    }

    override fun onStart() {
        super.onStart()
        watchDriver()
        License.refresh(this) { if (!isFinishing) draw() }
        // If a charge is still pending after returning, polling restarts 3 s later; removing first
        // keeps a single chain running.
        if (pix != null) { ui.removeCallbacks(poll); ui.postDelayed(poll, 3_000) }
    }

    override fun onStop() {
        super.onStop()
        // Stops snapshots while the screen is hidden; onStart registers a new listener.
        watch?.remove(); watch = null
        ui.removeCallbacks(poll)
    }

    // Treats a later "until" on the driver's document with status "ok" as a received payment.
    private fun watchDriver() {
        // Without a signed-in user no listener is registered.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        watch?.remove()
        // Document id joins uid and device code, e.g. "a1" and "X9" give "a1_X9".
        watch = FirebaseFirestore.getInstance().collection("drivers").document("${uid}_${License.deviceCode(this)}")
            .addSnapshotListener { snap, _ ->
                if (snap == null || !snap.exists()) return@addSnapshotListener
                val until = snap.getTimestamp("until")?.toDate()?.time ?: 0L
                val prev = lastUntil; lastUntil = until
                // E.g. prev 1000, until 2000, status "ok" calls paid; an equal or earlier until,
                // or any other status, does not.
                if (prev != null && until > prev && snap.getString("status") == "ok") paid()
            }
    }

    /**
     * Each run checks expiry, asks the server once, then reschedules itself 20 s later. A run that
     * finds pix null returns without reposting, which ends the chain.
     */
    private val poll = object : Runnable {
        override fun run() {
            val p = pix ?: return
            // An expired charge is dropped and the screen redrawn, so "Gerar Pix" appears again
            // and no further run is scheduled.
            if (System.currentTimeMillis() > p.expiresAt) { pix = null; draw(); return }
            Pagamento.conferir(this@PagamentoActivity) { yes, _ -> if (yes) paid() }
            ui.postDelayed(this, 20_000)
        }
    }

    private fun paid() {
        // Once a payment has been shown and no new charge is pending, further calls from the poll
        // or the listener are ignored.
        if (pix == null && paidUntil > 0) return
        pix = null
        ui.removeCallbacks(poll)
        // paidUntil is read after the refresh so the success box shows the new expiry; the list is
        // reloaded to include this payment.
        License.refresh(this) { paidUntil = License.state(this).until; draw(); loadList() }
    }

    private fun loadList() {
        Pagamento.lista { list -> items = list; if (!isFinishing) draw() }
    }

    private fun draw() {
        body.removeAllViews()
        val st = License.state(this)
        val pay = Updates.pay(this)
        val hasLink = Updates.payUrl(this) != null
        val df = SimpleDateFormat("dd/MM/yyyy", br)

        if (paidUntil > 0) {
            kit.put(body, box(Palette.ok).apply {
                kit.put(this, kit.text("✅ Pagamento recebido!", 20f, Palette.ok, bold = true))
                kit.put(this, kit.text("Seu app está liberado até ${df.format(Date(paidUntil))}.", 15f))
                kit.put(this, kit.button("Voltar para o app") { finish() })
            })
        }

        val now = System.currentTimeMillis()
        // E.g. OK with a future until and daysLeft 1 reads "faltam 1 dia", 2 reads "dias". OK or
        // TRIAL whose until has passed falls to "Vencido", with no date when until is 0. PEND is
        // chosen whatever until holds.
        val estado = when {
            st.status == License.Status.OK && st.until > now ->
                "Liberado até ${df.format(Date(st.until))} · faltam ${st.daysLeft} dia${if (st.daysLeft == 1) "" else "s"}"
            st.status == License.Status.TRIAL && st.until > now -> "Teste grátis até ${df.format(Date(st.until))}"
            st.status == License.Status.PEND -> "Teste grátis já usado neste celular"
            else -> "Vencido" + if (st.until > 0) " em ${df.format(Date(st.until))}" else ""
        }
        kit.put(body, box(Palette.line).apply {
            kit.put(this, kit.text("Sua situação", 12f, Palette.muted))
            kit.put(this, kit.text(estado, 16f, bold = true))
        })

        // Null when the price is 0 or less; the heading then reads "Preço por 30 dias" and the old
        // price is not shown.
        val preco = pay.preco.takeIf { it > 0 }?.let { "R$ ${Num.money(it)}" }

        kit.put(body, box(Palette.line).apply {
            // The struck-through old price appears only when it is higher than the current price.
            if (pay.precoDe > pay.preco && preco != null) kit.put(this,
                kit.text("De R\$ ${Num.money(pay.precoDe)}", 13f, Palette.muted).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG })
            kit.put(this, kit.text("${preco ?: "Preço"} por 30 dias", 22f, bold = true))
            kit.put(this, kit.note("Sem renovação automática: você paga só quando quiser continuar. Se pagar antes de vencer, os 30 dias somam aos que faltam."))
            kit.put(this, kit.note("Plataformas compatíveis hoje: 99, Urbano Norte e SIM Passageiro."))
        })

        when {
            // A configured payment URL switches to the automatic Pix flow; otherwise the fixed key
            // is shown.
            hasLink -> autoPix()
            else -> manualPix(pay)
        }

        error?.let { kit.put(body, kit.warn(it)) }

        kit.put(body, kit.text("Pagou de outro jeito? Mandar comprovante no WhatsApp", 14f, Color.parseColor("#062B14"), bold = true).apply {
            gravity = Gravity.CENTER; setPadding(kit.dp(12), kit.dp(12), kit.dp(12), kit.dp(12))
            background = kit.rounded(Color.parseColor("#25D366"), 12)
            // preco may be null here. Any failure to start the intent is swallowed, so the tap
            // then does nothing.
            isClickable = true; setOnClickListener { try { startActivity(License.paidIntent(this@PagamentoActivity, preco)) } catch (_: Throwable) {} }
        })

        if (items.isNotEmpty()) {
            kit.put(body, kit.text("Seus pagamentos", 15f, bold = true))
            val fmt = SimpleDateFormat("dd/MM/yy HH:mm", br)
            // At most 12 entries are shown, in the order the list arrives.
            items.take(12).forEach { p ->
                kit.put(body, LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = kit.rounded(Palette.surface, 10, Palette.line)
                    setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
                    // A time of 0 or less shows a dash in place of a date.
                    addView(kit.text("${if (p.at > 0) fmt.format(Date(p.at)) else "—"} · R\$ ${Num.money(p.valor)}", 14f),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    // "approved" gets the ok color, "pending" the neg color, and any other status
                    // the muted color.
                    addView(kit.badge(Pagamento.statusLabel(p.status),
                        when (p.status) { "approved" -> Palette.ok; "pending" -> Palette.neg; else -> Palette.muted }))
                })
            }
        }

        kit.put(body, kit.note("Dúvidas? Fale com o Marcos: (00) 90000-0000 · código do aparelho ${License.deviceCode(this)}"))
    }

    /**
     * Shows either the button that creates a charge or, once pix is set, the QR code, copy button
     * and manual check for that charge.
     */
    private fun autoPix() {
        val p = pix
        if (p == null) {
            kit.put(body, kit.button(busy ?: "Gerar Pix") {
                if (busy != null) return@button
                // Redrawing first makes the button show the busy label while gerar runs.
                busy = "Gerando o Pix…"; error = null; draw()
                Pagamento.gerar(this) { newP, msg ->
                    busy = null; error = msg; pix = newP
                    // A new charge clears an earlier paidUntil, so the success box hides and
                    // paid's guard applies again; the first check runs after 15 s.
                    if (newP != null) { paidUntil = 0; ui.removeCallbacks(poll); ui.postDelayed(poll, 15_000) }
                    draw()
                    // Reloaded so the new charge shows up in the history.
                    if (newP != null) loadList()
                }
            })
            kit.put(body, kit.note("O app libera sozinho, em segundos, quando o pagamento cair."))
        } else {
            kit.put(body, box(Palette.brand).apply {
                kit.put(this, kit.text("Pague R\$ ${Num.money(p.valor)} com Pix", 17f, bold = true))
                // qr returns null if encoding fails; the image is then left out, while the
                // copyable code below still shows.
                qr(p.qr)?.let { bmp ->
                    kit.put(this, ImageView(this@PagamentoActivity).apply {
                        setImageBitmap(bmp); setBackgroundColor(Color.WHITE)
                        setPadding(kit.dp(10), kit.dp(10), kit.dp(10), kit.dp(10)); contentDescription = "QR Code do Pix"
                    }, 0f)
                    (getChildAt(childCount - 1).layoutParams as LinearLayout.LayoutParams).apply {
                        width = kit.dp(240); height = kit.dp(240); gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
                kit.put(this, kit.note("Abra o app do seu banco → Pix → Ler QR Code. Ou copie o código abaixo e use “Pix copia e cola”."))
                kit.put(this, kit.text(p.qr, 12f, Palette.muted).apply { maxLines = 3; setTextIsSelectable(true) })
                kit.put(this, kit.button("Copiar código Pix") {
                    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("Pix", p.qr))
                    Toast.makeText(this@PagamentoActivity, "Código Pix copiado", Toast.LENGTH_SHORT).show()
                })
                kit.put(this, kit.text("⏳ Aguardando pagamento… vale até " + SimpleDateFormat("HH:mm", br).format(Date(p.expiresAt)), 14f, Palette.neg, bold = true))
                kit.put(this, kit.button(busy ?: "Já paguei, conferir agora", false) {
                    if (busy != null) return@button
                    busy = "Conferindo…"; error = null; draw()
                    Pagamento.conferir(this@PagamentoActivity) { yes, msg ->
                        busy = null
                        // A "no" without a server message gets the default hint to wait and check
                        // again.
                        if (yes) paid() else { error = msg ?: "Ainda não chegou. Se você já pagou, espere uns segundos e confira de novo."; draw() }
                    }
                })
            })
        }
    }

    /**
     * Used when no payment URL is configured; a blank key shows only a note asking for the key.
     */
    private fun manualPix(pay: Updates.Pay) {
        kit.put(body, box(Palette.line).apply {
            if (pay.pixChave.isNotBlank()) {
                // The holder's name is added to the label only when it is not blank.
                kit.put(this, kit.text("Chave Pix" + if (pay.pixTitular.isNotBlank()) " · ${pay.pixTitular}" else "", 12f, Palette.muted))
                kit.put(this, kit.text(pay.pixChave, 16f, bold = true).apply { setTextIsSelectable(true) })
                kit.put(this, kit.button("Copiar a chave Pix", false) {
                    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("Chave Pix", pay.pixChave))
                    Toast.makeText(this@PagamentoActivity, "Chave Pix copiada", Toast.LENGTH_SHORT).show()
                })
                kit.put(this, kit.note("Depois de pagar, mande o comprovante no WhatsApp abaixo. O Marcos libera e você toca em Atualizar."))
            } else kit.put(this, kit.note("Peça a chave Pix ao Marcos pelo WhatsApp."))
        })
    }

    /**
     * Card with a rounded surface background outlined in the given stroke color.
     */
    private fun box(stroke: Int) = kit.column(8).apply {
        background = kit.rounded(Palette.surface, 14, stroke); setPadding(kit.dp(14), kit.dp(12), kit.dp(14), kit.dp(12))
    }

    /**
     * Renders the text as a 512×512 QR with a 1-module margin; any exception during encoding gives
     * null.
     */
    private fun qr(data: String): Bitmap? = try {
        val size = 512
        val m = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are row-major: index i maps to x = i % size, y = i / size, e.g. i = 513 gives x
        // 1, y 1.
        val px = IntArray(size * size) { i -> if (m[i % size, i / size]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(px, size, size, Bitmap.Config.RGB_565)
    } catch (_: Throwable) { null }

    /**
     * Removes every pending callback, poll included, so nothing runs on the destroyed activity.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy() }
}
