/*
 * Builds the app's views in code: dp sizes, rounded backgrounds, text, cards, number inputs,
 * toggles, segmented bars, scrolling chips, buttons and status labels. Vertical containers from
 * column keep their gap in the view tag, and the put extension reads that tag so every child after
 * the first gets that margin; pair reuses it with tag 10 in a horizontal row. Number fields chain
 * two text watchers: numberInput rewrites the text through Num.typing, and field reports the
 * parsed value through its callback, with 0.0 for text that doesn't parse. Colors come from
 * Palette and typefaces from Fonts; title applies its font role over the one text already set.
 */
package com.ralvevan.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.ralvevan.app.core.Num

/**
 * Kit de UI: construção programática das vistas (sem XML).
 */
class Kit(private val ctx: Context) {

    /**
     * Multiplies by the screen density and truncates to whole pixels; at density 2.75, dp(14) is
     * 38.5, which becomes 38.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Same conversion but keeps the fractional pixels.
     */
    fun dpf(v: Float) = v * ctx.resources.displayMetrics.density

    /**
     * The stroke argument is a color; its width is always 1 dp, and radius is given in dp.
     */
    fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    fun text(
        t: String, sp: Float = 15f, color: Int = Palette.fg,
        bold: Boolean = false
    ) = TextView(ctx).apply {
        text = t; setTextColor(color); textSize = sp
        Fonts.apply(this, if (bold) Fonts.Role.BOLD else Fonts.Role.BODY)
    }

    /** Títulos e números-herói, com a fonte de títulos. */
    fun title(t: String, sp: Float = 22f, color: Int = Palette.fg) =
        text(t, sp, color).also { Fonts.apply(it, Fonts.Role.TITLE) }

    /**
     * A line-spacing multiplier of 1.15 with no extra fixed spacing.
     */
    fun note(t: String) = text(t, 12f, Palette.muted).apply { setLineSpacing(0f, 1.15f) }

    /**
     * The gap is stored in dp as an Int in the tag; setting the tag to anything else later removes
     * the gaps put adds.
     */
    fun column(gap: Int = 12) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; tag = gap }

    /**
     * In a horizontal layout a positive weight gives width 0 so the weights share the free space;
     * otherwise the child wraps. In a vertical layout the child fills the width (-1).
     */
    fun LinearLayout.put(v: View, weight: Float = 0f) {
        // A layout whose tag is not an Int gets no gap.
        val gap = (tag as? Int) ?: 0
        val lp = if (orientation == LinearLayout.HORIZONTAL)
            LinearLayout.LayoutParams(if (weight > 0) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight)
        else LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only children after the first get the margin, so column(12) with three children gives
        // top margins of 0, 12 dp and 12 dp.
        if (childCount > 0) {
            if (orientation == LinearLayout.HORIZONTAL) lp.leftMargin = dp(gap) else lp.topMargin = dp(gap)
        }
        addView(v, lp)
    }

    /**
     * The member extension above compiles to put(LinearLayout, View, float) as well, so this
     * overload needs its own JVM name to avoid a signature clash.
     */
    @JvmName("putIn") fun put(parent: LinearLayout, v: View, weight: Float = 0f) = parent.put(v, weight)

    /** Cabeça de página. */
    fun pageTitle(t: String) = title(t, 22f).apply {
        setPadding(dp(4), 0, 0, dp(2))
    }

    /** Card "bloco". */
    fun block(title: String? = null) = column(12).apply {
        background = rounded(Palette.surface, 16, Palette.line)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        // The uppercased caption is the first child, so it gets no top gap and the content below
        // it starts 12 dp lower.
        if (title != null) put(text(title.uppercase(), 12f, Palette.muted, true).apply {
            letterSpacing = 0.08f
        })
    }

    fun switch_(checked: Boolean, onChange: (Boolean) -> Unit) = SwitchCompat(ctx).apply {
        isChecked = checked
        // The first state set that matches wins and the empty set matches every state, so the
        // checked entry must stay first.
        thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.WHITE, Color.parseColor("#E6EBF1")))
        trackTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Palette.brand, Color.parseColor("#2B333E")))
        // The listener is attached after isChecked is set, so the starting value does not call
        // onChange.
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }

    fun toggleRow(label: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit): View {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val col = column(2).apply {
            put(text(label, 15f, Palette.fg, true))
            if (sub != null) put(text(sub, 12f, Palette.muted))
        }
        // The label column takes all space left over, which pushes the switch to the right edge.
        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(switch_(checked, onChange))
        return row
    }

    /** Teclado numérico; com decimais aceita ponto ou vírgula. */
    fun numberInput(et: EditText, decimals: Boolean = true) {
        // Limits typed characters to digits, plus '.' and ',' when decimals are allowed.
        et.keyListener = DigitsKeyListener.getInstance(if (decimals) "0123456789.," else "0123456789")
        @Suppress("DEPRECATION")
        run { et.setRawInputType(if (decimals) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_NUMBER) }
        // Replacing the text inside afterTextChanged calls this watcher again; the flag makes that
        // nested call return at once.
        var busy = false
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, b: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (busy) return
                val cur = s?.toString() ?: return
                val clean = Num.typing(cur, decimals)
                // The text is replaced only when Num.typing changed it, so ordinary typing is left
                // untouched.
                if (clean != cur) {
                    busy = true; s.replace(0, s.length, clean); busy = false
                    // Mantém o cursor no fim
                    et.post { runCatching { et.setSelection(et.text.length) } }
                }
            }
        })
    }

    fun field(
        label: String, prefix: String?, value: Double, decimals: Boolean = true,
        hint: String = "desligado",
        onChange: (Double) -> Unit
    ): View {
        val col = column(5)
        col.put(text(label, 12f, Palette.muted))
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(Palette.surface2, 10, Palette.line)
            setPadding(dp(10), 0, dp(10), 0)
        }
        val et = EditText(ctx).apply {
            // Runs before any watcher is added, so the starting value fires no onChange and no
            // rewrite. A value of 0.0 shows an empty box so the hint appears.
            setText(if (value == 0.0) "" else if (decimals) Num.dec(value).trimEnd('0').trimEnd(',') else Num.int(value.toLong()))
            numberInput(this, decimals)
            this.hint = hint; setHintTextColor(Color.parseColor("#566170"))
            setTextColor(Palette.fg); textSize = 17f
            Fonts.apply(this, Fonts.Role.BOLD)
            background = null; setPadding(0, dp(9), 0, dp(9)); isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, b: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                // Empty or unparsable text reports 0.0, the same value that shows as an empty box.
                override fun afterTextChanged(s: Editable?) { onChange(Num.parse(s?.toString() ?: "") ?: 0.0) }
            })
        }
        if (prefix != null) row.addView(text(prefix, 12f, Palette.muted).apply {
            setPadding(0, 0, dp(6), 0)
        })
        // The input takes the width left after the optional prefix.
        row.addView(et, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.put(row)
        return col
    }

    fun pair(a: View, b: View): View = LinearLayout(ctx).apply {
        // Tag 10 makes put leave 10 dp between the two equal-weight halves.
        orientation = LinearLayout.HORIZONTAL; tag = 10
        put(a, 1f); put(b, 1f)
    }

    fun segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit): View {
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(Palette.surface2, 10, Palette.line)
            setPadding(dp(3), dp(3), dp(3), dp(3))
        }
        val items = options.map { label ->
            text(label, 13f, Palette.muted, true).apply {
                gravity = Gravity.CENTER; setPadding(dp(4), dp(9), dp(4), dp(9))
                isClickable = true
            }
        }
        // Every item is repainted, so only one stays highlighted; a selected index outside the
        // list highlights none.
        fun paint(sel: Int) = items.forEachIndexed { i, v ->
            v.background = if (i == sel) rounded(Palette.brand, 8) else null
            v.setTextColor(if (i == sel) Palette.brandInk else Palette.muted)
        }
        items.forEachIndexed { i, v ->
            v.setOnClickListener { paint(i); onSelect(i) }
            bar.addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        paint(selected)
        return bar
    }

    /**
     * "Pílulas" com nome e contagem de corridas, numa fila que desliza
     * na horizontal quando não cabe.
     *
     * @param scrollX  posição de deslize a repor, em px.
     * @param onScroll chamado a cada deslize com a nova posição, para o
     *                 caller a guardar e repor no próximo redesenho.
     */
    fun chips(
        options: List<Pair<String, Int>>,
        selected: Int,
        scrollX: Int = 0,
        onScroll: (Int) -> Unit = {},
        onSelect: (Int) -> Unit
    ): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(2), dp(16), dp(2))
        }
        // A pill's look is fixed when it is built and a click only calls onSelect, so showing the
        // new selection needs a fresh chips call; scrollX and onScroll let that rebuild keep the
        // same scroll position.
        options.forEachIndexed { i, (label, count) ->
            val on = i == selected
            val pill = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(15), dp(9), dp(12), dp(9))
                background = if (on) rounded(Palette.brand, 99)
                             else rounded(Palette.surface2, 99, Palette.line)
                isClickable = true
                // Screen readers announce the label and its run count together.
                contentDescription = "$label, $count corridas"
                setOnClickListener { onSelect(i) }
            }
            pill.addView(text(label, 14f, if (on) Palette.brandInk else Palette.fg, true))
            // The count sits in its own rounded badge, 7 dp to the right of the label.
            pill.addView(text("$count", 12f, if (on) Color.parseColor("#7FE0E8") else Palette.muted, true).apply {
                background = rounded(if (on) Palette.brandInk else Palette.bg, 99)
                setPadding(dp(8), dp(2), dp(8), dp(2))
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(7) })
            // Margem só entre pílulas.
            row.addView(pill, LinearLayout.LayoutParams(-2, -2).apply {
                // With three pills the left margins are 0, 8 dp and 8 dp.
                if (i > 0) leftMargin = dp(8)
            })
        }
        val view = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalFadingEdgeEnabled = true
            // Edges fade over 28 dp where the row is clipped, with no scroll bar or overscroll
            // glow.
            setFadingEdgeLength(dp(28))
            addView(row)
            // Repor a posição depois do layout (scrollTo antes do layout não colhe).
            post { scrollTo(scrollX, 0) }
            // Reports the x offset on every scroll change, including the one caused by the posted
            // scrollTo.
            setOnScrollChangeListener { _, x, _, _, _ -> onScroll(x) }
        }
        return view
    }

    /** Botão. */
    fun button(
        label: String, primary: Boolean = true, onClick: () -> Unit
    ) = text(label, 15f, if (primary) Palette.brandInk else Palette.fg, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(12), dp(13), dp(12), dp(13))
        // A primary button is filled with the brand color; a secondary one uses the surface color
        // with an outline.
        background = if (primary) rounded(Palette.brand, 12) else rounded(Palette.surface2, 12, Palette.line)
        isClickable = true
        setOnClickListener { onClick() }
    }

    /** Aviso de validação. */
    fun warn(t: String) = text(t, 12f, Palette.neg).apply {
        // The background is the negative color passed through Palette.alpha with 26, behind text
        // in that same color.
        background = rounded(Palette.alpha(Palette.neg, 26), 10)
        setPadding(dp(10), dp(8), dp(10), dp(8))
    }

    fun badge(t: String, color: Int) = text(t.uppercase(), 10.5f, color, true).apply {
        letterSpacing = 0.06f
        // The background is the given color passed through Palette.alpha with 38, behind text in
        // that same color.
        background = rounded(Palette.alpha(color, 38), 6)
        setPadding(dp(7), dp(3), dp(7), dp(3))
    }

    /** Pill de estado online/offline (fundo translúcido). */
    fun pill(on: Boolean) = text(if (on) "●  ONLINE" else "●  OFFLINE", 11f, if (on) Palette.ok else Palette.muted, true).apply {
        letterSpacing = 0.08f
        // Online uses the ok color through Palette.alpha; offline uses the plain surface color.
        background = rounded(if (on) Palette.alpha(Palette.ok, 36) else Palette.surface2, 999)
        setPadding(dp(10), dp(5), dp(10), dp(5))
    }

    /** Linha de checklist ✓/!. */
    fun check(label: String, ok: Boolean): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(text(if (ok) "✓" else "!", 12f, if (ok) Palette.bg else Color.WHITE, true).apply {
            // Corner radius 11 dp on a 22 dp square, half the side, makes the mark a circle.
            gravity = Gravity.CENTER; background = rounded(if (ok) Palette.ok else Palette.no, 11)
        }, LinearLayout.LayoutParams(dp(22), dp(22)))
        // The label takes the remaining width, 10 dp to the right of the mark.
        addView(text(label, 14f).apply { setPadding(dp(10), 0, 0, 0) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
