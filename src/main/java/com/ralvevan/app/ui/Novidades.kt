/*
 * Builds and shows two one-off dialogs in the same card style: a "what's new" sheet for version
 * CODE and a once-a-day update reminder. Both record their state in the same private preferences
 * file: "visto" holds the newest version code already acknowledged, and "lembrete_dia" holds the
 * day of the last reminder. Each public method checks that state, then builds a card with a
 * header, a body and a footer inside a scrolling Dialog. It returns true only when it reaches the
 * step that shows the dialog.
 */
package com.ralvevan.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.ralvevan.app.R
import com.ralvevan.app.license.Updates
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "O que há de novo" da versão CODE. Aparece uma vez, e não para quem acabou de instalar. */
object Novidades {

    /**
     * The sheet appears only when the installed version code equals CODE exactly, and NAME is used
     * only in its title.
     */
    const val CODE = 13L
    const val NAME = "0.4.0"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("novidades", Context.MODE_PRIVATE)

    /**
     * Returns false when nothing is shown; force skips every check but still writes "visto" when
     * the dialog is dismissed.
     */
    fun maybeShow(act: Activity, k: Kit, isNewUser: Boolean, force: Boolean = false): Boolean {
        val visto = prefs(act).getLong("visto", -1L)
        val atual = Updates.myCode(act)
        if (!force) {
            // Example: visto 12 and installed 13 passes; once dismissed, visto becomes 13 and
            // later calls stop here.
            if (atual != CODE || visto >= CODE) return false
            // A fresh install (no stored value) by a new user is marked as seen without a dialog.
            // An existing user with no stored value still sees it.
            if (visto == -1L && isNewUser) {
                prefs(act).edit().putLong("visto", atual).apply()
                return false
            }
        }
        val d = dialog(act)
        val col = card(act, k)
        with(k) {
            col.put(header(act, k,
                tag = "NOVIDADES",
                title = "KMBom $NAME",
                sub = "O que mudou nesta versão",
                iconRes = R.drawable.ic_mark))
        }

        val body = k.column(16)
        body.setPadding(k.dp(20), k.dp(6), k.dp(20), k.dp(4))
        // Rows follow the order of items; put is reached through with(k), so it resolves within
        // Kit's scope.
        for (it in items) with(k) { body.put(itemRow(act, k, it)) }
        with(k) { col.put(body) }

        val foot = k.column(8)
        foot.setPadding(k.dp(20), k.dp(12), k.dp(20), k.dp(20))
        with(k) { foot.put(k.button("Entendi, bora rodar") { d.dismiss() }) }
        with(k) { col.put(foot) }

        // The dialog is cancelable, and cancelling also dismisses it, so the button, back and an
        // outside tap all record the version here. Storing the larger of the two codes means a
        // forced show on an older build cannot lower the mark.
        d.setOnDismissListener {
            prefs(act).edit().putLong("visto", maxOf(atual, CODE)).apply()
        }
        show(d, act, col)
        return true
    }

    // ── Card de lembrete de atualização (única vez por dia) ──

    private fun today(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Shows nothing if no update is available, or if a reminder was already shown today, unless
     * force is set.
     */
    fun maybeRemindUpdate(act: Activity, k: Kit, force: Boolean = false): Boolean {
        val av = Updates.available(act) ?: return false
        // The day is stored before the dialog is built, so a failed show still counts for today.
        if (!force && prefs(act).getString("lembrete_dia", null) == today()) return false
        prefs(act).edit().putString("lembrete_dia", today()).apply()

        val d = dialog(act)
        val col = card(act, k)
        with(k) {
            col.put(header(act, k,
                tag = "ATUALIZAÇÃO",
                title = "Versão ${av.latestName} disponível",
                sub = "Atualize para ter as melhorias. Leva menos de 1 minuto.",
                iconRes = R.drawable.ic_n_baixar))
        }

        val body = k.column(10)
        body.setPadding(k.dp(20), k.dp(4), k.dp(20), 0)
        // The notes box is added only when the notes have visible text.
        if (av.notes.isNotBlank()) {
            with(k) {
                body.put(LinearLayout(act).let {
                    it.orientation = LinearLayout.VERTICAL
                    it.background = k.rounded(Palette.surface2, 14, Palette.line)
                    it.setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
                    it.addView(k.text("O QUE VEM NELA", 11f, Palette.muted, true).apply { letterSpacing = 0.08f })
                    it.addView(k.text(av.notes, 14f, Palette.fg).apply {
                        setLineSpacing(0f, 1.2f)
                        setPadding(0, k.dp(6), 0, 0)
                    })
                    return@let it
                })
            }
        }
        val seguranca = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL }
        seguranca.addView(k.text("✓", 13f, Palette.ok, true).apply { setPadding(0, 0, k.dp(8), 0) })
        seguranca.addView(k.text("Seus dados, filtros e a assinatura continuam iguais.", 12.5f,
            Palette.muted))
        with(k) { body.put(seguranca) }
        with(k) { col.put(body) }

        val foot = k.column(8)
        foot.setPadding(k.dp(20), k.dp(16), k.dp(20), k.dp(20))
        // Dismisses first, then opens the download.
        with(k) { foot.put(k.button("Atualizar agora") { d.dismiss(); Updates.openDownload(act) }) }
        val depois = k.text("Lembrar amanhã", 14f, Palette.muted, true)
        depois.gravity = Gravity.CENTER
        depois.setPadding(0, k.dp(10), 0, k.dp(4))
        depois.isClickable = true
        // "Remind tomorrow" only dismisses: the current day is already stored, so the next
        // reminder waits for another date.
        depois.setOnClickListener { d.dismiss() }
        with(k) { foot.put(depois) }
        with(k) { col.put(foot) }
        show(d, act, col)
        return true
    }

    // ── conteúdo ──

    data class Item(val icon: Int, val color: Int, val title: String, val body: String,
                    val beta: Boolean = false)

    /**
     * The display order of the rows follows this list; beta adds a badge beside the title.
     */
    val items = listOf(
        Item(R.drawable.ic_n_cartao, Palette.brand, "Cartão da oferta novo",
            "Uma régua mostra onde o R\$/km da corrida fica perto do seu mínimo. A barra da rota compara a busca com a viagem: busca longa salta aos olhos."),
        Item(R.drawable.ic_n_beta, Palette.neg, "Maxim e Uber chegaram",
            "Agora aparecem para todos, em teste. Só cartão: o KMBom mostra se vale a pena e você aceita.",
            beta = true),
        Item(R.drawable.ic_n_semana, Palette.ok, "Semana de segunda a domingo",
            "No Faturamento e no Resumo a semana recomeça toda segunda e compara com a semana passada até o mesmo dia."),
        Item(R.drawable.ic_n_taxas, Color.parseColor("#B48CFF"), "Taxas por app",
            "O Faturamento mostra quanto cada app levou: taxa por corrida, mensalidade e passes."),
        Item(R.drawable.ic_n_fim, Color.parseColor("#5BA8FF"), "Fim das corridas mais certo",
            "99, Urbano e Maxim batendo com os apps. Na Maxim, avisa quando a corrida tem dívida de outro motorista."),
    )

    // ── layout ──

    private fun dialog(act: Activity) = Dialog(act).apply {
        /**
         * The title bar is removed so the header drawn by card fills the top.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
    }

    private fun card(act: Activity, k: Kit) = k.column(0).apply {
        background = GradientDrawable().apply {
            setColor(Palette.surface); cornerRadius = k.dpf(24f)
            setStroke(k.dp(1), Palette.line)
        }
        // Clips children, including the header gradient, to the card's rounded background outline.
        clipToOutline = true
    }

    private fun show(d: Dialog, act: Activity, col: LinearLayout) {
        // The scroll view lets a card taller than the screen scroll.
        val scroll = ScrollView(act).apply { addView(col); isVerticalScrollBarEnabled = false }
        d.setContentView(scroll)
        d.window?.apply {
            // The transparent window background leaves only the card's rounded corners visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Example: 1080 px wide gives a 972 px dialog.
            val w = (act.resources.displayMetrics.widthPixels * 0.9).toInt()
            setLayout(w, LinearLayout.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.72f)
        }
        // Exceptions from show are swallowed, so callers still get true.
        runCatching { d.show() }
    }

    private fun header(act: Activity, k: Kit, tag: String, title: String, sub: String, iconRes: Int) =
        k.column(0).apply {
            // Fades from the brand color at alpha 70 (out of 255) into the card surface color.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Palette.alpha(Palette.brand, 70), Palette.surface))
            setPadding(k.dp(20), k.dp(22), k.dp(20), k.dp(16))
            addView(ImageView(act).apply {
                setImageResource(iconRes)
                setColorFilter(Palette.brandInk)
                background = k.rounded(Palette.brand, 14)
                setPadding(k.dp(9), k.dp(9), k.dp(9), k.dp(9))
            }, LinearLayout.LayoutParams(k.dp(46), k.dp(46)))
            addView(k.text(tag, 11.5f, Palette.brand, true).apply {
                letterSpacing = 0.12f; setPadding(0, k.dp(14), 0, 0)
            })
            addView(k.title(title, 24f).apply { setPadding(0, k.dp(2), 0, 0) })
            addView(k.text(sub, 13.5f, Palette.muted).apply { setPadding(0, k.dp(4), 0, 0) })
        }

    private fun itemRow(act: Activity, k: Kit, item: Item): View =
        LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ImageView(act).apply {
                setImageResource(item.icon)
                setColorFilter(item.color)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // A translucent circle in the item's own color sits behind the icon, which is
                    // tinted in that same color.
                    setColor(Palette.alpha(item.color, 38))
                }
                setPadding(k.dp(9), k.dp(9), k.dp(9), k.dp(9))
            }, LinearLayout.LayoutParams(k.dp(40), k.dp(40)))
            addView(k.column(3).apply {
                setPadding(k.dp(14), k.dp(1), 0, 0)
                with(k) {
                    this@apply.put(LinearLayout(act).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(k.text(item.title, 15.5f, bold = true))
                        if (item.beta) {
                            addView(k.text("BETA", 10f, Color.parseColor("#1A1300"), true).apply {
                                setPadding(k.dp(6), k.dp(1), k.dp(6), k.dp(1))
                                background = k.rounded(Palette.neg, 6)
                            }, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                leftMargin = k.dp(8)
                            })
                        }
                    })
                }
                with(k) {
                    this@apply.put(k.text(item.body, 13f, Palette.muted).apply { setLineSpacing(0f, 1.18f) })
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
}
