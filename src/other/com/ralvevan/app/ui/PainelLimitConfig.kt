/*
 * Copies a Config with a new dailyLimit taken from v.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

internal class PainelLimitConfig(private val v: Double) : (Config) -> Config {
    /**
     * Truncates, then clamps to 1..600, so 700.9 gives 600.
     */
    override fun invoke(it: Config) = it.copy(dailyLimit = v.toInt().coerceIn(1, 600))
}
