package com.ralvevan.app.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralvevan.app.R

/**
 * Tipografia do design system:
 *  - INTER   → corpo / UI / números (Regular, Medium, Bold).
 *  - SPACE GROTESK → títulos (Medium e Bold).
 *
 * As fontes ficam em res/font/ e são carregadas com ResourcesCompat.getFont,
 * com o peso certo de cada família (Bold de verdade, não sintético).
 *
 * Se uma fonte não resolver, o Typeface fica null e o sistema usa a padrão — o
 * app segue funcionando (degradação suave).
 */
object Fonts {

    enum class Role { BODY, MEDIUM, BOLD, TITLE, TITLE_MEDIUM }

    /**
     * A null result is stored, but getOrPut treats null as absent, so a font that fails to load is
     * retried on every call.
     */
    private val cache = HashMap<Role, Typeface?>()

    fun get(ctx: Context, role: Role): Typeface? = cache.getOrPut(role) {
        val res = when (role) {
            Role.BODY -> R.font.inter_regular
            Role.MEDIUM -> R.font.inter_medium
            Role.BOLD -> R.font.inter_bold
            // Titles use the Space Grotesk Bold file, and TITLE_MEDIUM uses its Medium file.
            Role.TITLE -> R.font.space_grotesk_bold
            Role.TITLE_MEDIUM -> R.font.space_grotesk_medium
        }
        try {
            ResourcesCompat.getFont(ctx.applicationContext, res)
        } catch (_: Throwable) {
            null
        }
    }

    /** Aplica a família da função no TextView + "tnum" (números com larguras
     *  iguais) para os valores não "tremerem" ao atualizar. */
    fun apply(tv: TextView, role: Role) {
        get(tv.context, role)?.let { tv.typeface = it }
        // Tabular figures are set even when the font failed, so they apply to the system default.
        tv.fontFeatureSettings = "tnum"
    }
}
