/*
 * Builds a four-page first-run walkthrough as a plain view tree held in one FrameLayout root. Each
 * navigation step changes page and redraws the whole tree from scratch. Pages 0–2 show a painted
 * map with a sample card, explanatory copy and an "Avançar" button. Page 3 is the welcome screen,
 * whose wording depends on owner and on the price from Updates.pay. Both "Pular" and the final
 * button go through finish(), which stores the seen flag in the "ui" SharedPreferences before
 * calling onDone, so seen() is true on later launches.
 */
package com.ralvevan.app.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ralvevan.app.R
import com.ralvevan.app.core.Num
import com.ralvevan.app.core.RideApp
import com.ralvevan.app.license.Updates

/**
 * Quatro telas na primeira abertura: três demonstrações sobre um mapa
 * desenhado ao fundo e depois a boas-vindas (teste grátis ou confirmação
 * para o dono). As três primeiras podem ser puladas.
 */
class Onboarding(
    private val act: Activity,
    private val k: Kit,
    private val owner: Boolean,
    private val onDone: () -> Unit,
) {
    /**
     * Index of the visible screen: 0–2 are the demos and 3 is the welcome. In this class it only
     * grows, through the "Avançar" button on pages 0–2, so it never goes past 3.
     */
    private var page = 0
    private val root = FrameLayout(act).apply { setBackgroundColor(Palette.bg) }
    /**
     * The same root instance is returned on every call, so a caller that attaches it once still
     * sees the redraws that draw() does in place.
     */
    fun view(): View { draw(); return root }
    /**
     * The flag is written before onDone runs. SharedPreferences.apply() updates memory at once, so
     * a seen() call made inside the callback already returns true.
     */
    private fun finish() { markSeen(act); onDone() }

    private fun draw() {
        // Required because draw() rebuilds everything; without it each page would stack on top of
        // the previous one in the FrameLayout.
        root.removeAllViews()
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        if (page < 3) {
            // -1/-2 are MATCH_PARENT/WRAP_CONTENT; height 0 with weight 1 lets the map take
            // whatever height is left after the text block has sized itself to its content.
            col.addView(mapArea(), LinearLayout.LayoutParams(-1, 0, 1f))
            col.addView(bottom(), LinearLayout.LayoutParams(-1, -2))
        } else {
            // The welcome map is fixed at 250dp, the body takes the remaining height, and the
            // buttons wrap their content.
            col.addView(welcomeTop(), LinearLayout.LayoutParams(-1, k.dp(250)))
            col.addView(welcomeBody(), LinearLayout.LayoutParams(-1, 0, 1f))
            col.addView(bottomButtons(), LinearLayout.LayoutParams(-1, -2))
        }
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
    }

    // ---- topo do onboarding: mapa desenhado ao fundo, uma demonstração por vez ----

    private fun mapArea(): View {
        val area = FrameLayout(act)
        area.addView(MapBg(act), FrameLayout.LayoutParams(-1, -1))
        // The 40dp top padding keeps the cards clear of the "Pular" label, which sits over the
        // top-end corner.
        val layer = k.column(12).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(k.dp(18), k.dp(40), k.dp(18), k.dp(16)) }
        with(k) {
            // Page 2 falls into the else branch; page 3 never gets here because draw() only calls
            // mapArea() while page < 3.
            when (page) {
                0 -> {
                    layer.put(offerCard("R$ 18,90", GREEN, "✓ Aceita", "2,55", "54", "1,2 km"))
                    layer.put(offerCard("R$ 6,40", RED, "✕ Recusa", "0,98", "21", "4,8 km"))
                }
                1 -> {
                    layer.put(appRow(RideApp.NOVENTA_NOVE, "mín. R$ 1,80/km"))
                    layer.put(appRow(RideApp.URBANO, "mín. R$ 1,50/km"))
                    layer.put(appRow(RideApp.SIM, "filtros gerais"))
                }
                else -> layer.put(historyCard())
            }
        }
        area.addView(layer, FrameLayout.LayoutParams(-1, -1))
        // Skipping goes straight to finish(), so it marks the onboarding as seen exactly as
        // completing it does.
        val skip = k.text("Pular", 15f, Color.parseColor("#3D4A55"), true).apply {
            setPadding(k.dp(16), k.dp(12), k.dp(18), k.dp(12)); isClickable = true; setOnClickListener { finish() }
        }
        area.addView(skip, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP))
        return area
    }

    /** Mapinha de fundo desenhado (ruas, parque, água e, opcionalmente, uma rota). */
    private class MapBg(ctx: Context, private val route: Boolean = true) : View(ctx) {
        /**
         * Used to turn the dp-style stroke widths and radii below into pixels.
         */
        private val d = ctx.resources.displayMetrics.density
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * One Paint object is shared by every shape. Each call overwrites color, width and style
         * and resets the cap to BUTT, so the round cap set for the route does not leak into the
         * streets on the next frame.
         */
        private fun paint(color: Int, sw: Float, style: Paint.Style = Paint.Style.STROKE) =
            p.apply { this.color = color; strokeWidth = sw; this.style = style; strokeCap = Paint.Cap.BUTT }

        override fun onDraw(c: Canvas) {
            // Every coordinate is a fraction of the view size, so the map stretches with the area;
            // on a 400px-wide view the park starts at x = 240.
            val w = width.toFloat(); val h = height.toFloat()
            c.drawColor(Color.parseColor("#DCE6E8"))
            paint(Color.parseColor("#CFE3D6"), 0f, Paint.Style.FILL)
            c.drawRect(w * .6f, h * .7f, w, h, p) // parque
            paint(Color.parseColor("#C9DEEA"), 0f, Paint.Style.FILL)
            c.drawCircle(w * .06f, h * .05f, 60 * d, p) // água
            paint(Color.parseColor("#EAF1F2"), 5 * d, Paint.Style.STROKE)
            // Lines start at -10 and end at w+10 so their flat ends fall outside the view. Each
            // street tilts by 4% of the height: with it=.27 on a 1000px view, y goes from 270 at
            // the left to 230 at the right.
            listOf(.27f, .62f).forEach { c.drawLine(-10f, h * it, w + 10, h * (it - .04f), p) } // ruas médias
            listOf(.36f, .7f).forEach { c.drawLine(w * it, -10f, w * (it + .04f), h + 10, p) }
            paint(Color.parseColor("#F4F8F8"), 10 * d, Paint.Style.STROKE)
            listOf(.14f, .42f, .7f, .93f).forEach { c.drawLine(-10f, h * it, w + 10, h * (it - .05f), p) } // ruas principais
            listOf(.18f, .52f, .85f).forEach { c.drawLine(w * it, -10f, w * (it + .06f), h + 10, p) }
            // welcomeTop passes route = false, so only the background, park, water and streets are
            // painted there.
            if (!route) return
            // paint() resets the cap to BUTT, so the round cap has to be set on the Paint it
            // returns. The eight-digit color includes an alpha byte, which makes the route
            // translucent over the streets.
            paint(Color.parseColor("#8C22A6B3"), 7 * d, Paint.Style.STROKE).strokeCap = Paint.Cap.ROUND
            val path = Path().apply {
                moveTo(w * .76f, h * .07f)
                // The path starts and ends at the same points as the start and destination circles
                // below; moving one means moving the other.
                cubicTo(w * .7f, h * .3f, w * .36f, h * .33f, w * .42f, h * .55f)
                cubicTo(w * .47f, h * .75f, w * .2f, h * .8f, w * .24f, h * .95f)
            }
            c.drawPath(path, p) // rota
            paint(Palette.brand, 0f, Paint.Style.FILL); c.drawCircle(w * .76f, h * .07f, 9 * d, p) // início
            paint(Palette.ok, 0f, Paint.Style.FILL); c.drawCircle(w * .24f, h * .95f, 9 * d, p) // destino
        }
    }

    /**
     * Shared white card background; when stroke is given it adds a 2dp border in that color, which
     * offerCard uses for its green or red outline.
     */
    private fun white(stroke: Int? = null) = k.rounded(Color.WHITE, 16).apply {
        if (stroke != null) setStroke(k.dp(2), stroke)
    }

    /** Simulação: card de uma oferta com o desfecho do filtro. */
    private fun offerCard(value: String, color: Int, tag: String, m1: String, m2: String, km: String): View {
        // Every figure is passed in as ready-made text, so nothing is computed; color drives both
        // the border and the accept/reject tag.
        val card = k.column(10).apply {
            background = white(color)
            setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
        }
        val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(AppLook.badge(act, k, RideApp.NOVENTA_NOVE, 34), LinearLayout.LayoutParams(k.dp(34), k.dp(34)))
        head.addView(k.text(value, 17f, INK, true).apply { setPadding(k.dp(10), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(k.text(tag, 14f, color, true))
        with(k) {
            card.put(head)
            // The three labels pair with m1, m2 and km in that order.
            card.put(stats(listOf(m1 to "R$/km", m2 to "R$/hora", km to "embarque")))
        }
        return card
    }

    /**
     * Every cell gets weight 1 and zero width, so the columns split the row equally whatever the
     * length of their text.
     */
    private fun stats(cells: List<Pair<String, String>>): View =
        LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }.also { row ->
            cells.forEach { (v, m) ->
                val col = with(k) { k.column(0).apply { put(k.text(v, 19f, INK, true)); put(k.text(m, 11.5f, INK_MUTED)) } }
                row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }

    /** Simulação: linha da lista de apps com a regra de cada um. */
    private fun appRow(app: RideApp, rule: String): View {
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = white(); setPadding(k.dp(14), k.dp(11), k.dp(14), k.dp(11))
        }
        row.addView(AppLook.badge(act, k, app, 34), LinearLayout.LayoutParams(k.dp(34), k.dp(34)))
        // Weight 1 on the name pushes the rule text to the row's end.
        row.addView(k.text(app.label, 15f, INK, true).apply { setPadding(k.dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(k.text(rule, 12.5f, INK_MUTED))
        return row
    }

    /** Simulação: linha do histórico com o desfecho da oferta. */
    private fun historyCard(): View = with(k) {
        val card = k.column(12).apply {
            background = white()
            setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
        }
        val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(AppLook.badge(act, k, RideApp.NOVENTA_NOVE, 38), LinearLayout.LayoutParams(k.dp(38), k.dp(38)))
        val col = k.column(0).apply { setPadding(k.dp(10), 0, 0, 0)
            put(k.text("R$ 18,90 · 19:12", 16f, INK, true))
            put(k.text("7,4 km · 21 min", 12.5f, INK_MUTED)) }
        head.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(k.text("Aceita", 13f, GREEN, true))
        card.put(head)
        card.put(stats(listOf("2,55" to "R$/km", "54" to "R$/hora", "4,92" to "nota")))
        card
    }

    // ---- textos das três páginas ----

    private fun bottom(): View {
        // Holds label, headline and body for the page; page 2 uses the else branch.
        val copy = when (page) {
            0 -> Triple("FILTRO AUTOMÁTICO", "Aceite só o que vale a pena", "O app lê cada oferta e aceita sozinho as que passam nos seus filtros.")
            1 -> Triple("SEUS FILTROS", "Uma regra para cada app", "Valor mínimo, R$ por km, distância de embarque e nota. Cada aplicativo pode ter os seus.")
            else -> Triple("HISTÓRICO", "Veja cada oferta que chegou", "Valor, R$ por km, R$ por hora e se o app aceitou ou recusou. Por dia ou pelos últimos 7 dias.")
        }
        return with(k) {
            k.column(8).apply {
                setPadding(k.dp(22), k.dp(20), k.dp(22), k.dp(22))
                put(k.text(copy.first, 12.5f, Palette.brand, true).apply { letterSpacing = .08f })
                put(k.title(copy.second, 25f))
                put(k.text(copy.third, 14.5f, Color.parseColor("#AAB4C1")).apply { setLineSpacing(0f, 1.15f) })
                put(dots())
                // On page 2 this moves page to 3, which draw() renders as the welcome screen.
                put(pillButton("Avançar") { page++; draw() })
            }
        }
    }

    // ---- topo da boas-vindas: mapa com mensagem por cima ----

    private fun welcomeTop(): View {
        val area = FrameLayout(act)
        area.addView(MapBg(act, route = false), FrameLayout.LayoutParams(-1, -1))
        val txt = k.column(6).apply { gravity = Gravity.CENTER }
        with(k) {
            txt.put(k.text(if (owner) "CORRIDA CERTA" else "BOAS-VINDAS", 12.5f, TEAL_DARK, true)
                .apply { gravity = Gravity.CENTER; letterSpacing = .08f })
            txt.put(k.title(if (owner) "Pronto para rodar" else "Teste grátis\npor 3 dias", 30f, INK).apply { gravity = Gravity.CENTER })
        }
        area.addView(txt, FrameLayout.LayoutParams(-1, -1))
        return area
    }

    private fun welcomeBody(): View {
        // Read on every redraw of the welcome page; only preco is used, and only for non-owners.
        val pay = Updates.pay(act)
        val body = k.column(14).apply { setPadding(k.dp(20), k.dp(18), k.dp(20), 0) }
        if (!owner) {
            // When preco is 0 or less, only the first sentence is shown.
            val line = "Tudo liberado desde o primeiro dia." +
                if (pay.preco > 0) " Depois, R$ ${Num.money(pay.preco)} por 30 dias no Pix." else ""
            with(k) { body.put(k.text(line, 14.5f, Color.parseColor("#AAB4C1")).apply { gravity = Gravity.CENTER }) }
        }
        val bullets = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = k.rounded(Palette.surface, 16, Palette.line)
            setPadding(0, k.dp(2), 0, k.dp(2))
        }
        // Local helper: each call adds one row to bullets, so rows appear in call order.
        fun item(ic: Int, color: Int, text: String) {
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(k.dp(14), k.dp(11), k.dp(14), k.dp(11)) }
            row.addView(AppLook.tile(act, k, ic, color), LinearLayout.LayoutParams(k.dp(38), k.dp(38)))
            row.addView(k.text(text, 15f).apply { setPadding(k.dp(13), 0, 0, 0) })
            bullets.addView(row)
        }
        item(R.drawable.ic_bolt, Palette.ok, "Aceite automático")
        item(R.drawable.ic_tab_filtros, Palette.brand, "Filtros para cada app")
        item(R.drawable.ic_tab_historico, Color.parseColor("#5B6CF0"), "Histórico das ofertas")
        with(k) { body.put(bullets) }
        return body
    }

    private fun bottomButtons(): View = with(k) {
        k.column(12).apply {
            setPadding(k.dp(22), k.dp(10), k.dp(22), k.dp(22))
            put(dots())
            put(pillButton(if (owner) "Concluir" else "Começar") { finish() })
        }
    }

    // ---- peças ----

    private fun dots(): View = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, k.dp(10), 0, k.dp(6))
        // Four bars for four screens; i <= page lights the current one and all before it, so on
        // page 1 the first two are brand-colored and the last two use the line color.
        repeat(4) { i ->
            val on = i <= page
            val dot = View(act).apply { background = k.rounded(if (on) Palette.brand else Palette.line, 2) }
            val lp = LinearLayout.LayoutParams(0, k.dp(4), 1f)
            // The margin goes only between bars, so the row has no extra space at its left edge.
            if (i > 0) lp.leftMargin = k.dp(6)
            addView(dot, lp)
        }
    }

    private fun pillButton(label: String, onClick: () -> Unit): View =
        k.text(label, 17f, Palette.brandInk, true).apply {
            gravity = Gravity.CENTER; setPadding(k.dp(12), k.dp(15), k.dp(12), k.dp(15))
            // A radius of 999 is far above half the button's height, which gives fully rounded
            // ends.
            background = k.rounded(Palette.brand, 999)
            isClickable = true; setOnClickListener { onClick() }
        }

    companion object {
        /**
         * Fixed colors for the sample cards and welcome text, separate from Palette.
         */
        private val INK = Color.parseColor("#14191F")
        private val INK_MUTED = Color.parseColor("#6B7480")
        private val GREEN = Color.parseColor("#1E9E5A")
        private val RED = Color.parseColor("#D9443F")
        private val TEAL_DARK = Color.parseColor("#137A84")

        /**
         * The "onboardSeen" key is read and written only through seen() and markSeen(); seen()
         * returns false until markSeen() has run.
         */
        private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
        fun seen(ctx: Context) = prefs(ctx).getBoolean("onboardSeen", false)
        fun markSeen(ctx: Context) = prefs(ctx).edit().putBoolean("onboardSeen", true).apply()
    }
}
