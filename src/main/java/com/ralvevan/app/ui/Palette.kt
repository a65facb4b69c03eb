/*
 * Fixed dark-theme color constants shared by the UI, plus a helper that re-derives a color with a
 * new alpha.
 */
package com.ralvevan.app.ui

import android.graphics.Color

object Palette {
    val bg = Color.parseColor("#0E1217")
    val surface = Color.parseColor("#161B22")
    val surface2 = Color.parseColor("#1D232C")
    val line = Color.parseColor("#29313C")
    val fg = Color.parseColor("#EEF2F6")
    val muted = Color.parseColor("#8C97A6")
    val brand = Color.parseColor("#22A6B3")
    val brandInk = Color.parseColor("#06262A")
    val ok = Color.parseColor("#2FBF71")
    val no = Color.parseColor("#EF5350")
    val neg = Color.parseColor("#F5B83D")
    val tabBar = Color.parseColor("#0B0E12")
    val heroTop = Color.parseColor("#18233A")

    /**
     * Keeps c's RGB and replaces its alpha with a (0–255). For example, a of 70 gives about 27%
     * opacity.
     */
    fun alpha(c: Int, a: Int): Int =
        Color.argb(a, Color.red(c), Color.green(c), Color.blue(c))
}
