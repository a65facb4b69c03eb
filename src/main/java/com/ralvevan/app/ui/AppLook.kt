package com.ralvevan.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.ralvevan.app.core.RideApp

/**
 * Identidade VISUAL (ícone + cor) de cada app de corrida.
 * Prioriza o ÍCONE OFICIAL do app instalado; se não houver, cai numa pílula
 * colorida com a sigla — para o usuário reconhecer de ONDE veio a corrida.
 */
object AppLook {
    /**
     * The when has no else branch, so adding a RideApp value will not compile until it gets a code
     * here.
     */
    fun short(app: RideApp): String = when (app) {
        RideApp.UBER -> "U"
        RideApp.NOVENTA_NOVE -> "99"
        RideApp.URBANO -> "UN"
        RideApp.SIM -> "SP"
        RideApp.MAXIM -> "MX"
    }

    /** Ícone real do app instalado, ou null se não estiver instalado. */
    fun installedIcon(ctx: Context, app: RideApp): Drawable? = try {
        // getApplicationIcon throws when the package is not installed; catching Throwable turns
        // that and any other failure into null, which badge reads as "not installed".
        ctx.packageManager.getApplicationIcon(app.pkg)
    } catch (_: Throwable) {
        null
    }

    /**
     * Selo do app: ícone oficial (FIT) se instalado; senão a sigla sobre um
     * fundo suave na cor da marca.
     */
    fun badge(ctx: Context, k: Kit, app: RideApp, sizeDp: Int = 40): View {
        val icon = installedIcon(ctx, app)
        if (icon != null) {
            return ImageView(ctx).apply {
                setImageDrawable(icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = app.label
                layoutParams = FrameLayout.LayoutParams(k.dp(sizeDp), k.dp(sizeDp))
            }
        }
        // Badges under 40dp get 12sp text instead of 14sp; the fallback carries the same label for
        // accessibility as the icon path.
        return k.text(short(app), sp = if (sizeDp >= 40) 14f else 12f, color = Palette.brand, bold = true).apply {
            gravity = Gravity.CENTER
            background = k.rounded(Palette.alpha(Palette.brand, 40), 11)
            contentDescription = app.label
            layoutParams = FrameLayout.LayoutParams(k.dp(sizeDp), k.dp(sizeDp))
        }
    }

    /** Pílula colorida com um glifo branco. */
    fun tile(ctx: Context, k: Kit, iconRes: Int, color: Int, sizeDp: Int = 38): View {
        return ImageView(ctx).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
            background = k.rounded(color, 11)
            // The padding is a fifth of the side on each edge, in pixels: if dp(38) is 114px, pad
            // is 22px and the glyph gets 70px.
            val pad = k.dp(sizeDp) / 5
            setPadding(pad, pad, pad, pad)
        }
    }
}
