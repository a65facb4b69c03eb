/*
 * Shows ride-offer analysis as accessibility overlay windows, along with a short toast and a
 * tappable warning banner. Every public entry point posts its work to the main looper and calls
 * remove() first, so only one content window and one close button exist at a time. The view and
 * close fields hold those windows, and hide is the shared auto-dismiss timer. build() turns an
 * Offer and a Decision into nested LinearLayouts, using thresholds from the stored profile for the
 * offer's app. closeRect() and screenRect() give the on-screen bounds of those windows while they
 * are laid out.
 */
package com.ralvevan.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvevan.app.core.Decision
import com.ralvevan.app.core.Num
import com.ralvevan.app.core.Offer
import com.ralvevan.app.core.RideApp
import com.ralvevan.app.data.Store
import com.ralvevan.app.ui.Fonts
import kotlin.math.abs

/**
 * Janela de sobreposição (via WindowManager) que mostra o cartão de análise,
 * com um botão de fechar por cima do cabeçalho.
 */
class OverlayCard(private val service: AccessibilityService) {

    /**
     * Every addView and removeView below goes through this manager, using overlay type
     * TYPE_ACCESSIBILITY_OVERLAY, which is tied to the service's context.
     */
    private val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Holds the one attached content window: the analysis card, the toast or the locked banner. It
     * is null when nothing is shown, and isShowing reads it.
     */
    private var view: View? = null
    /**
     * Holds the separate ✕ window. Only show() and showLocked() create it, through addClose(), and
     * toast() never does.
     */
    private var close: View? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is one Runnable instance for all timers, so the removeCallbacks call in remove()
     * cancels whichever delay show, toast or showLocked scheduled.
     */
    private val hide = Runnable { remove() }

    /** true se o usuário fechou o cartão pelo botão ✕; volta a false a cada show()/showLocked(). */
    var closedByUser = false
        /**
         * Only the close button's click handler sets this to true. toast() leaves it unchanged.
         */
        private set

    /**
     * Accent roles: ok marks approved offers, no marks rejected ones and the banner header, and
     * neg marks negotiable offers and warning boxes.
     */
    private val bg = Color.parseColor("#0D1117")
    private val fg = Color.parseColor("#EEF2F6")
    private val muted = Color.parseColor("#8C97A6")
    private val ok = Color.parseColor("#2FBF71")
    private val no = Color.parseColor("#EF5350")
    private val neg = Color.parseColor("#F5B83D")

    val isShowing: Boolean get() = view != null

    fun show(
        offer: Offer,
        d: Decision,
        seconds: Int,
        accepting: Boolean,
        suggestion: String?,
        profit: Double? = null,
    ) {
        // Posting lets callers use this from any thread, while every window change happens on the
        // main thread.
        main.post {
            // Cancels any pending hide and detaches the previous card and close button before the
            // new card is built.
            remove()
            closedByUser = false
            val card = build(offer, d, accepting, suggestion, profit)
            // FLAG_NOT_TOUCHABLE lets touches pass through the card to the app underneath. The
            // close button is its own window without this flag, so it still takes taps.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP; y = dp(40) }
            // If addView throws, view stays null, but the close button is still added on the next
            // line.
            runCatching { wm.addView(card, lp); view = card }
            addClose()
            // With seconds of 0 or less, no timer is set and the card stays until the next call or
            // remove(). For example, seconds = 8 schedules hide after 8000 ms.
            if (seconds > 0) main.postDelayed(hide, seconds * 1000L)
        }
    }

    fun toast(text: String) {
        main.post {
            remove()
            // The toast is a single rounded TextView with no close button. It replaces any card or
            // banner because remove() runs first.
            val t = text(text, 15f, fg, bold = true).apply {
                setPadding(dp(16), dp(12), dp(16), dp(12))
                background = round(bg, 14)
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = dp(80) }
            runCatching { wm.addView(t, lp); view = t }
            // The toast always hides itself after 3 seconds unless a later call replaces it.
            main.postDelayed(hide, 3000L)
        }
    }

    /**
     * Banner bloqueante tocável: o toque remove o banner e chama onTap.
     * Some sozinho em 15s.
     */
    fun showLocked(title: String, body: String, button: String, onTap: () -> Unit) {
        main.post {
            remove()
            closedByUser = false
            // The header's right padding of 52dp keeps the uppercased title clear of the ✕ button,
            // which sits over the card's top-right corner.
            val card = LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                background = round(bg, 18)
                clipToOutline = true
                elevation = dp(8).toFloat()
                addView(LinearLayout(service).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setBackgroundColor(no)
                    setPadding(dp(14), dp(8), dp(52), dp(8))
                    addView(text("⚠  ${title.uppercase()}", 13f, Color.WHITE, bold = true))
                })
                addView(LinearLayout(service).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(14), dp(10), dp(14), dp(14))
                    addView(text(body, 15f, fg).apply { setLineSpacing(0f, 1.12f) })
                    addView(text(button, 16f, Color.WHITE, bold = true).apply {
                        gravity = Gravity.CENTER
                        setPadding(dp(12), dp(12), dp(12), dp(12))
                        background = round(no, 12)
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                })
            }
            val root = LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                addView(card)
                // One description for the whole root lets accessibility read the title, body and
                // button as a single clickable item.
                contentDescription = "$title. $body $button"
                // remove() runs before onTap, so the banner, the ✕ and the 15 s timer are gone
                // before the callback runs, and the callback can show a new overlay.
                setOnClickListener { remove(); onTap() }
            }
            // This banner has no FLAG_NOT_TOUCHABLE, unlike the card in show(), so the root
            // receives the tap that triggers onTap.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP; y = dp(40) }
            runCatching { wm.addView(root, lp); view = root }
            addClose()
            // The banner is dismissed after 15 s unless it is tapped, closed or replaced.
            main.postDelayed(hide, 15_000L)
        }
    }

    /** Retângulo do botão de fechar na tela; null se não houver ou ainda não estiver medido. */
    fun closeRect(): Rect? {
        // Returns null before the first layout pass (width 0) or after detachment, because the
        // location would not be meaningful then.
        val v = close ?: return null
        if (!v.isAttachedToWindow || v.width == 0) return null
        // getLocationOnScreen fills the top-left corner in screen pixels, and the rect then spans
        // the view's measured width and height.
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }

    fun screenRect(): Rect? {
        val v = view ?: return null
        if (!v.isAttachedToWindow || v.width == 0) return null
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }

    /**
     * This does nothing when both fields are null. It is called directly, not posted, and runs on
     * the main thread whenever it comes from the posted blocks or the hide timer.
     */
    fun remove() {
        main.removeCallbacks(hide)
        // Any exception from removeView, such as for a window already gone, is swallowed so that
        // the fields are still cleared.
        view?.let { runCatching { wm.removeView(it) } }
        view = null
        close?.let { runCatching { wm.removeView(it) } }
        close = null
    }

    /**
     * The button window is 40dp square at the top end, 4dp from the edge, with y = 40dp − 8dp =
     * 32dp. That puts it 8dp above the card's 40dp offset, over the header corner.
     */
    private fun addClose() {
        val size = dp(40)
        val btn = TextView(service).apply {
            text = "✕"; setTextColor(fg); textSize = 17f; gravity = Gravity.CENTER
            Fonts.apply(this, Fonts.Role.BOLD)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.parseColor("#2A323D"))
                setStroke(dp(2), Color.argb(140, 255, 255, 255))
            }
            elevation = dp(10).toFloat()
            contentDescription = "Fechar o cartão"
            // closedByUser is set before remove(), so a caller that checks it after isShowing
            // turns false sees true.
            setOnClickListener { closedByUser = true; remove() }
        }
        val lp = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; x = dp(4); y = dp(40) - dp(8) }
        // close is set only when addView succeeds, so closeRect() never reports a window that
        // failed to attach.
        runCatching { wm.addView(btn, lp); close = btn }
    }

    private fun build(
        offer: Offer, d: Decision, accepting: Boolean,
        suggestion: String?, profit: Double?,
    ): View {
        // Negotiable outranks the decision. For example, an offer that is both negotiable and
        // approved gets the yellow neg accent.
        val accent = when {
            offer.negotiable -> neg
            d.approved -> ok
            else -> no
        }
        // accepting changes the label only for approved, non-negotiable offers. Rejected offers
        // always read "VOCÊ DECIDE".
        val status = when {
            offer.negotiable -> "NEGOCIA · VOCÊ DECIDE"
            d.approved && accepting -> "APROVADA · ACEITANDO"
            d.approved -> "APROVADA"
            else -> "REPROVADA · VOCÊ DECIDE"
        }
        val cfg = Store.config(service)
        val prof = cfg.profile(offer.app)
        // The per-app custom thresholds apply only when the profile's useCustom is set. Otherwise
        // the general thresholds are used.
        val set = if (prof.useCustom) prof.custom else cfg.general
        // minKm is null when the profile accepts everything or the minimum is 0 or below, and then
        // the meter section is skipped.
        val minKm: Double? = if (prof.acceptAll) null else set.minPerKm.takeIf { it > 0.0 }

        // Contêiner do cartão (borda colorida = decisão). O de fora só dá a margem lateral.
        val card = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(bg); cornerRadius = dp(18).toFloat(); setStroke(dp(2), accent)
            }
            elevation = dp(8).toFloat()
            setPadding(dp(14), dp(11), dp(14), dp(13))
        }
        // The outer layout only adds 12dp of side margin inside the full-width window.
        val root = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            addView(card)
        }

        // Status
        card.addView(LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The 30dp of right padding keeps the status text and app name clear of the
            // overlapping ✕ button.
            setPadding(0, 0, dp(30), 0)
            addView(View(service).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
            }, LinearLayout.LayoutParams(dp(9), dp(9)).apply { rightMargin = dp(8) })
            addView(text(status, 12f, accent, bold = true).apply {
                letterSpacing = 0.06f; isSingleLine = true
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Only MAXIM and UBER get the " · beta" suffix after the app label.
            val beta = offer.app == RideApp.MAXIM || offer.app == RideApp.UBER
            val appName = offer.app.label + if (beta) " · beta" else ""
            addView(text(appName, 12f, muted))
        })

        // Hero: sobra real (grande) + R$/km (grande e colorido).
        card.addView(LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            addView(LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                addView(big("R$ ${Num.money(offer.fare)}", 30f, fg))
                // The caption under the fare reads "sobra (sem a dívida)" when a debt was found,
                // "sobra" when a gross value exists, and otherwise "valor". An hourly rate is
                // appended after " · " when known.
                val sub = buildList {
                    add(when {
                        offer.debt != null -> "sobra (sem a dívida)"
                        offer.gross != null -> "sobra"
                        else -> "valor"
                    })
                    offer.perHour?.let { add("R\$ ${Num.money(it)}/h") }
                }
                addView(text(sub.joinToString(" · "), 11.5f, muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(LinearLayout(service).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
                // A missing perKm shows a dash in the muted color instead of the accent.
                addView(big(offer.perKm?.let { Num.dec(it) } ?: "—", 30f, if (offer.perKm != null) accent else muted))
                addView(text("R\$/km", 12f, muted).apply { setPadding(dp(4), 0, 0, dp(4)) })
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        // Medidor do R$/km.
        val perKm = offer.perKm
        if (minKm != null && perKm != null) {
            // The scale runs from 60% to 160% of the minimum, so the minimum itself lands at (1.0
            // − 0.6) / 1.0 = 0.4, the mark passed to Meter. For example, minKm 2.0 gives lo 1.2
            // and hi 3.2, and perKm 2.5 gives pos 0.65.
            val lo = minKm * 0.6; val hi = minKm * 1.6
            val pos = ((perKm - lo) / (hi - lo)).toFloat()
            card.addView(Meter(service, pos, 0.4f, accent),
                LinearLayout.LayoutParams(-1, dp(18)).apply { topMargin = dp(8) })
            card.addView(LinearLayout(service).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(text(Num.dec(lo), 10.5f, muted), LinearLayout.LayoutParams(0, -2, 1f))
                addView(text("seu mínimo ${Num.dec(minKm)}", 10.5f, fg).apply { gravity = Gravity.CENTER })
                addView(text("${Num.dec(hi)}+", 10.5f, muted).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(0, -2, 1f))
            })
        }

        // Corte de busca × viagem.
        val p = offer.pickupKm; val t = offer.tripKm
        if (p != null || t != null) {
            card.addView(LinearLayout(service).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // Pickup distance turns red and bold only when the profile does not accept all
                // offers, a positive maximum is set, and the pickup exceeds it.
                val longP = !prof.acceptAll && p != null && set.maxPickupKm > 0 && p > set.maxPickupKm
                addView(text("Busca ${p?.let { Num.dec(it) } ?: "—"}", 12.5f,
                    if (longP) no else Color.parseColor("#C9D2DD"), bold = longP))
                addView(LinearLayout(service).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    // Negative distances are clamped to 0, and a zero total falls back to 1.0 to
                    // avoid dividing by zero. For example, p = 1 and t = 3 give weights 0.25 and
                    // 0.75, while p = 0.1 and t = 9.9 raise the pickup weight from 0.01 to the
                    // 0.08 floor.
                    val pv = (p ?: 0.0).coerceAtLeast(0.0)
                    val tv = (t ?: 0.0).coerceAtLeast(0.0)
                    val tot = (pv + tv).takeIf { it > 0 } ?: 1.0
                    addView(pill(Color.parseColor("#5A6573")),
                        LinearLayout.LayoutParams(0, dp(6), (pv / tot).toFloat().coerceAtLeast(0.08f)).apply { rightMargin = dp(4) })
                    addView(pill(accent),
                        LinearLayout.LayoutParams(0, dp(6), (tv / tot).toFloat().coerceAtLeast(0.08f)))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8); rightMargin = dp(8) })
                // An asterisk follows the trip distance when tripDerived is set.
                addView(text("Viagem ${t?.let { "${Num.dec(it)} km${if (offer.tripDerived) "*" else ""}" } ?: "—"}",
                    12.5f, Color.parseColor("#C9D2DD")))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }

        // Chips de métricas (nota, lucro, taxa).
        val chips = LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL
            offer.rating?.let { addView(chip("★ ${Num.dec(it)}", fg, Color.parseColor("#1A212A"))) }
            // The sign of profit picks the label and color, and the amount is always shown as an
            // absolute value.
            if (profit != null) addView(chip(if (profit >= 0) "Lucro ≈ R$ ${Num.money(abs(profit))}" else "Prejuízo ≈ R$ ${Num.money(abs(profit))}",
                if (profit >= 0) ok else no, Color.parseColor("#1A212A")))
            // The fee chip appears only when gross exceeds the fare by more than 0.009, so a
            // difference below one cent is hidden.
            offer.gross?.let { g -> if (g - offer.fare > 0.009) addView(chip("Taxa ${Num.money(g - offer.fare)}", Color.parseColor("#C9D2DD"), Color.parseColor("#1A212A"))) }
            // Every chip after the first gets a 6dp left margin. The cast works because addView
            // without params gives LinearLayout default LinearLayout.LayoutParams.
            if (childCount > 0) for (i in 1 until childCount) {
                (getChildAt(i).layoutParams as LinearLayout.LayoutParams).leftMargin = dp(6)
            }
        }
        // The chips row is added only when at least one of rating, profit or fee produced a chip.
        if (chips.childCount > 0) {
            card.addView(chips, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }

        // Avisos: dívida (descontada) e sugestão de negociação.
        offer.debt?.let { card.addView(warnBox("⚠ R$ ${Num.money(it)} é dívida de outro motorista (já descontei do valor)"),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
        // The negotiation suggestion is shown only for negotiable offers, and a null suggestion
        // adds nothing.
        if (offer.negotiable && suggestion != null) card.addView(
            warnBox(suggestion), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        return root
    }

    /**
     * Turning off font padding lets the large fare and R$/km numbers sit on the bottom-aligned row
     * without extra top and bottom space.
     */
    private fun big(t: String, sp: Float, color: Int) = TextView(service).apply {
        text = t; setTextColor(color); textSize = sp
        includeFontPadding = false; letterSpacing = -0.02f
        Fonts.apply(this, Fonts.Role.TITLE)
    }

    private fun pill(color: Int) = View(service).apply { background = round(color, 3) }

    private fun chip(t: String, color: Int, bgc: Int) =
        text(t, 12.5f, color, bold = true).apply {
            setPadding(dp(9), dp(4), dp(9), dp(4)); background = round(bgc, 8); isSingleLine = true
        }

    private fun warnBox(t: String) =
        text(t, 14f, neg, bold = true).apply {
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = round(Color.argb(30, 245, 184, 61), 10)
        }

    /** Texto com a fonte do role (BOLD ou BODY). */
    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(service).apply {
            text = t; setTextColor(color); textSize = sp
            Fonts.apply(this, if (bold) Fonts.Role.BOLD else Fonts.Role.BODY)
        }

    private fun round(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, density 2.75 turns 40 into
     * 110.
     */
    private fun dp(v: Int): Int =
        (v * service.resources.displayMetrics.density).toInt()

    /** Medidor do R$/km com marcador do limite. */
    private class Meter(ctx: Context, val value: Float, val mark: Float, val color: Int) : View(ctx) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The grey track is 8dp tall and vertically centered. The colored fill runs to value ×
        // width, with value clamped to 3–100% so a sliver always shows. The white mark is 2dp
        // wide, spans the full height, and sits at mark × width.
        override fun onDraw(c: Canvas) {
            val density = resources.displayMetrics.density
            val h = 8 * density
            val top = (height - h) / 2f
            p.color = Color.parseColor("#232B35")
            c.drawRoundRect(0f, top, width.toFloat(), top + h, h / 2, h / 2, p)
            p.color = color
            c.drawRoundRect(0f, top, value.coerceIn(0.03f, 1f) * width, top + h, h / 2, h / 2, p)
            p.color = Color.parseColor("#EEF2F6")
            val mx = mark * width
            c.drawRoundRect(mx - density, 0f, mx + density, height.toFloat(), density, density, p)
        }
    }
}
