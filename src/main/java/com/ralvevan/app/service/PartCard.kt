/*
 * Draws floating cards over other apps through the accessibility service's window manager: a new
 * ride order, a "client opened the link" prompt, a live-location tip, a cancellation notice and a
 * next-day reminder. The public methods build their content and hand it to show, or to place in
 * the case of showSession. Both run on the main looper, remove whatever card is up and add a new
 * TYPE_ACCESSIBILITY_OVERLAY view 40 dp below the top of the screen. The card that is up is
 * tracked in view and showingId, which remove() clears. Button and close handlers end the card
 * themselves before calling back, mostly by calling remove() directly.
 */
package com.ralvevan.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvevan.app.core.Num
import com.ralvevan.app.data.Particulares
import kotlin.math.abs

/**
 * Cartões sobrepostos do particular.
 *  - [showOrder]     → nova corrida: valor da tabela, km, tempo e lucro + Aceitar/Recusar, com som
 *                      (alarme se urgente, senão notificação).
 *  - [showSession]   → aviso "o cliente abriu o link": livre / ocupado (minutos) / em viagem.
 *  - [showLiveTip]   → dica de localização em tempo real.
 *  - [showCancelled] → aviso de corrida cancelada.
 *  - [showReminder]  → pergunta se manda o lembrete da corrida de amanhã.
 */
class PartCard(private val service: AccessibilityService) {

    private val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Every view change is posted here, so the show methods can be called from any thread; the
     * same handler runs the tip timeout and the alarm cut-off.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * view and showingId are set together only after addView succeeds, and both are cleared by
     * remove(); isShowing is derived from view.
     */
    private var view: View? = null
    /**
     * Ids are the order id, or carry a "tip-", "cancel-" or "lembrete-" prefix; the tip timeout
     * compares against this value so that it only ever removes its own card.
     */
    var showingId: String? = null; private set

    /**
     * Fixed palette: ok and no color the profit line, no also colors urgent headers and danger
     * buttons, and brandInk is the text drawn on brand-colored areas.
     */
    private val bg = Color.parseColor("#0D1117")
    private val fg = Color.parseColor("#EEF2F6")
    private val muted = Color.parseColor("#8C97A6")
    private val brand = Color.parseColor("#22A6B3")
    private val brandInk = Color.parseColor("#06262A")
    private val ok = Color.parseColor("#2FBF71")
    private val no = Color.parseColor("#EF5350")

    /**
     * primary gets a brand fill with brandInk text; otherwise danger gives red text and a
     * translucent red stroke. onClick is invoked as is, so the lambda must call remove() itself to
     * close the card.
     */
    class Btn(val label: String, val primary: Boolean, val danger: Boolean = false, val onClick: () -> Unit)

    // ── Nova corrida: valor da tabela, km e tempo + Aceitar/Recusar ─────────
    fun showOrder(p: Particulares.Pedido, calc: Particulares.Calc?, profit: Double?,
                  onClose: () -> Unit, onAccept: () -> Unit, onRefuse: () -> Unit) {
        // Value/label pairs for the big-number row; with a null calc every value shows "—", and
        // the km label becomes "viagem (aprox.)" when calc is not exact.
        val nums = listOf(
            (if (calc == null) "—" else "R$ ${Num.money(calc.valor)}") to "sua tabela",
            (if (calc == null) "—" else "${Num.dec(calc.km)} km") to if (calc != null && !calc.exact) "viagem (aprox.)" else "viagem",
            (if (calc == null) "—" else "${calc.min} min") to "tempo"
        )
        // A null quando means boarding now, obs is added only when non-blank, and a missing calc
        // adds a hint to settle the price on WhatsApp.
        val lines = mutableListOf<String>().apply {
            add("${p.de} → ${p.para}")
            add(if (p.quando == null) "Embarque: agora" else "Quando: ${Particulares.whenText(p)}")
            if (p.obs.isNotBlank()) add("Obs.: ${p.obs}")
            if (calc == null) add("Não deu para calcular a rota agora: combine o valor no WhatsApp.")
        }
        // sound is always on for orders: an urgent order gets the red header and an alarm tone,
        // any other order a notification tone.
        show(p.id,
            head = (if (p.urgente) "🚨 URGENTE" else "🔔 Particular") + " · ${p.nome}",
            right = if (p.quando == null) "agora" else "agendado",
            nums = nums,
            lines = lines,
            profit = profit,
            btns = listOf(
                Btn("Aceitar", true) { remove(); onAccept() },
                Btn("Recusar", false, danger = true) { remove(); onRefuse() }
            ),
            sound = true, onClose = onClose,
            urgentSound = p.urgente
        )
    }

    // ── "O cliente abriu o link" (recepção como saudação) ──────────────────
    fun showSession(id: String, onAnswer: (status: String, minutes: Int?) -> Unit,
                    onClose: () -> Unit, onViagem: () -> Unit) {
        // render is a local function so the "Ocupado" button can redraw the same card for its
        // second stage without going back through showSession.
        main.post {
            // Redesenha o cartão conforme a etapa: "escolha" ou "ocupado" (escolha dos minutos).
            fun render(stage: String) {
                val holder = LinearLayout(service).apply {
                    orientation = LinearLayout.VERTICAL
                    background = round(bg, 18, Color.parseColor("#29313C"))
                    clipToOutline = true
                    elevation = dp(10).toFloat()
                }
                val box = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0); addView(holder) }

                // Topo do aviso + fechar.
                holder.addView(LinearLayout(service).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setBackgroundColor(brand); setPadding(dp(14), dp(8), dp(10), dp(8)); gravity = Gravity.CENTER_VERTICAL
                    addView(text("🔔 Cliente abriu seu link", 13f, brandInk, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(text("  ✕", 16f, brandInk, bold = true).apply { setPadding(dp(8), 0, dp(4), 0); setOnClickListener { remove(); onClose() } })
                })

                val body = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(12)) }
                // "Livre" answers with null minutes, while "Em viagem" calls onViagem instead of
                // onAnswer; "Ocupado" does not remove anything itself, since place removes the old
                // card when it draws the new one.
                if (stage == "escolha") {
                    body.addView(text("Você está:", 14f, fg))
                    body.addView(row(listOf(
                        "Livre" to { remove(); onAnswer("livre", null) },
                        "Ocupado" to { render("ocupado") },
                        "Em viagem" to { remove(); onViagem() }
                    )))
                    body.addView(text("Responda enquanto o cliente escolhe o destino: a página mostra em quantos minutos você chega. Sua localização só aparece para o cliente depois que você aceitar.", 11.5f, muted).apply { setPadding(0, dp(8), 0, 0) })
                } else {
                    body.addView(text("Ocupado · termino em:", 14f, fg))
                    // The busy stage offers 5, 10, 15 and 20 minutes; the chosen number is passed
                    // with status "ocupado".
                    body.addView(row(listOf(5, 10, 15, 20).map { m -> "$m min" to { remove(); onAnswer("ocupado", m) } }))
                }
                holder.addView(body)
                // Not focusable, so the card never takes key focus from the app underneath.
                place(id, box, focusable = false)
            }
            render("escolha")
            // The tone plays once, when the prompt first appears, not when the busy stage is
            // drawn; any failure while playing is swallowed.
            runCatching { RingtoneManager.getRingtone(service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play() }
        }
    }

    /**
     * Builds a row of equal-width choice buttons (weight 1 each) with a 6 dp gap before every
     * button except the first.
     */
    private fun row(items: List<Pair<String, () -> Unit>>): View {
        val r = LinearLayout(service).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, 0) }
        items.forEachIndexed { i, (label, action) ->
            r.addView(text(label, 14f, fg, bold = true).apply {
                gravity = Gravity.CENTER; setPadding(dp(4), dp(12), dp(4), dp(12))
                background = round(Color.parseColor("#1D232C"), 10, Color.parseColor("#29313C"))
                isClickable = true; setOnClickListener { action() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i > 0) leftMargin = dp(6)
            })
        }
        return r
    }

    private fun place(id: String, v: View, focusable: Boolean) {
        // Removing first keeps at most one card on screen even when the same id is drawn again.
        remove()
        // With focusable false, FLAG_NOT_FOCUSABLE is set; with true, the flag is dropped and the
        // soft keyboard is asked to show.
        val flags = (if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP; lp.y = dp(40)
        if (focusable) lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        // If addView throws, view and showingId stay null after the earlier remove(), so isShowing
        // reports false.
        runCatching { wm.addView(v, lp); view = v; showingId = id }
    }

    // ── Dica: localização em tempo real (some sozinha após 45 s) ───────────
    fun showLiveTip() {
        // The tip is skipped while any card is up, so it never replaces an order or prompt.
        if (isShowing) return
        val id = "tip-" + System.currentTimeMillis()
        show(id, head = "📍 Localização em tempo real", right = "",
            nums = emptyList(),
            lines = listOf("Depois de enviar a mensagem, ligue para o cliente:", "📎  →  Localização  →  Localização em tempo real"),
            profit = null, btns = listOf(Btn("OK", true) { remove() }),
            sound = false, onClose = {})
        // The timestamp makes each tip id unique, so a timer left over from an earlier tip cannot
        // close a newer tip or any other card.
        main.postDelayed({ if (showingId == id) remove() }, 45_000)
    }

    // ── Corrida cancelada (aviso com 1 botão que é "OK") ───────────────────
    fun showCancelled(nome: String, rota: String, onOk: () -> Unit) {
        // urgentSound = true gives the cancellation a red header and an alarm cut after 4 s;
        // listOfNotNull drops a blank route, and both OK and ✕ end in onOk.
        show("cancel-" + System.currentTimeMillis(), head = "🔔 Corrida cancelada", right = "agora",
            nums = emptyList(),
            lines = listOfNotNull(nome + " cancelou a corrida.", rota.ifBlank { null }, "Já ficou salva na Agenda como cancelada."),
            profit = null, btns = listOf(Btn("OK", true) { remove(); onOk() }),
            sound = true, onClose = onOk, urgentSound = true)
    }

    // ── Lembrete da corrida de amanhã ──────────────────────────────────────
    fun showReminder(p: Particulares.Pedido, onSend: () -> Unit, onSkip: () -> Unit) {
        // Silent, and the id is tied to the order; closing with ✕ counts as skipping.
        show("lembrete-" + p.id, head = "⏰ Amanhã · ${p.nome}", right = Particulares.whenText(p),
            nums = emptyList(),
            lines = listOf("${p.de} → ${p.para}", "Mandar o lembrete no WhatsApp do cliente?"),
            profit = null,
            btns = listOf(Btn("Mandar lembrete", true) { remove(); onSend() }, Btn("Agora não", false) { remove(); onSkip() }),
            sound = false, onClose = onSkip)
    }

    // ── base ────────────────────────────────────────────────────────────────
    private fun show(id: String, head: String, right: String, nums: List<Pair<String, String>>, lines: List<String>,
                     profit: Double?, btns: List<Btn>, sound: Boolean, onClose: () -> Unit, urgentSound: Boolean = false) {
        main.post {
            // Runs on the main thread: the old card is removed before the new one is built and
            // added.
            remove()
            val v = build(head, right, nums, lines, profit, btns, onClose, urgentSound)
            // Não rouba o foco do app.
            val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT)
            lp.gravity = Gravity.TOP; lp.y = dp(40)
            runCatching { wm.addView(v, lp); view = v; showingId = id }
            if (sound) {
                runCatching {
                    // Urgente: alarme. Demais avisos: notificação.
                    val type = if (urgentSound) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION
                    // r is kept so the delayed task can stop this same ringtone once the 4 s have
                    // passed.
                    val r = RingtoneManager.getRingtone(service, RingtoneManager.getDefaultUri(type))
                    r?.play()
                    // O alarme é cortado após 4 s.
                    if (urgentSound) main.postDelayed({ runCatching { r?.stop() } }, 4000L)
                }
            }
        }
    }

    /** Retângulo (coordenadas de TELA) do cartão atual. Null se não está em tela. */
    fun screenRect(): android.graphics.Rect? {
        // Null when there is no card, when it is detached, or when it has not been laid out yet
        // (width 0), for example just after show posted it.
        val v = view ?: return null
        if (!v.isAttachedToWindow || v.width == 0) return null
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return android.graphics.Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }

    val isShowing: Boolean get() = view != null

    /**
     * Errors from removeView are swallowed and the fields are cleared anyway; with no card up, it
     * only resets them.
     */
    fun remove() { view?.let { runCatching { wm.removeView(it) } }; view = null; showingId = null }

    private fun build(head: String, right: String, nums: List<Pair<String, String>>, lines: List<String>,
                      profit: Double?, btns: List<Btn>, onClose: () -> Unit, urgentSound: Boolean): View {
        // The outer box adds 12 dp of side padding so the rounded card does not touch the screen
        // edges; clipToOutline makes the colored header follow the rounded corners.
        val box = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0) }
        val card = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            background = round(bg, 18, stroke = Color.parseColor("#29313C"))
            clipToOutline = true
            elevation = dp(10).toFloat()
        }
        box.addView(card)

        card.addView(LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL
            // The header color follows urgentSound rather than the order, so urgent orders and
            // cancellations are red and all other cards teal.
            setBackgroundColor(if (urgentSound) no else brand)
            setPadding(dp(14), dp(8), dp(10), dp(8)); gravity = Gravity.CENTER_VERTICAL
            // The single-line title takes the remaining width (weight 1), which leaves room for
            // the right-hand text and the ✕.
            addView(text(head, 13f, brandInk, bold = true).apply { isSingleLine = true }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(right, 12f, brandInk))
            addView(text("  ✕", 16f, brandInk, bold = true).apply { setPadding(dp(8), 0, dp(4), 0); setOnClickListener { remove(); onClose() } })
        })

        val body = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(12)) }

        // Números grandes (valor / km / tempo).
        if (nums.isNotEmpty()) {
            body.addView(LinearLayout(service).apply {
                orientation = LinearLayout.HORIZONTAL
                nums.forEach { (v, l) ->
                    addView(LinearLayout(service).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(text(v, 20f, fg, bold = true)); addView(text(l, 11f, muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        lines.forEach { body.addView(text(it, 13f, Color.parseColor("#C9D2DD")).apply { setPadding(0, dp(6), 0, 0) }) }
        // Zero counts as profit; for example -12.5 shows "Prejuízo ≈ R$ " followed by money(12.5)
        // in red, while 8.0 shows "Lucro" in green.
        if (profit != null) body.addView(text((if (profit >= 0) "Lucro ≈ R$ " else "Prejuízo ≈ R$ ") + Num.money(abs(profit)), 13f,
            if (profit >= 0) ok else no, bold = true).apply { setPadding(0, dp(6), 0, 0) })

        body.addView(LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0)
            btns.forEachIndexed { i, b ->
                addView(text(b.label, 15f, if (b.primary) brandInk else if (b.danger) no else fg, bold = true).apply {
                    gravity = Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), dp(12))
                    background = if (b.primary) round(brand, 12)
                    else round(Color.parseColor("#1D232C"), 12, stroke = if (b.danger) Color.argb(115, 239, 83, 80) else Color.parseColor("#29313C"))
                    isClickable = true; setOnClickListener { b.onClick() }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (i > 0) leftMargin = dp(8) })
            }
        })
        card.addView(body)
        return box
    }

    /**
     * textSize is given in sp; the font role is bold or body depending on the flag.
     */
    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) = TextView(service).apply {
        text = t; setTextColor(color); textSize = sp; com.ralvevan.app.ui.Fonts.apply(this, if (bold) com.ralvevan.app.ui.Fonts.Role.BOLD else com.ralvevan.app.ui.Fonts.Role.BODY)
    }

    /**
     * A 1 dp stroke is drawn only when a stroke color is passed.
     */
    private fun round(color: Int, radiusDp: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * Converts dp to pixels and truncates the result; for example 40 dp at density 2.75 gives 110
     * px.
     */
    private fun dp(v: Int) = (v * service.resources.displayMetrics.density).toInt()
}
