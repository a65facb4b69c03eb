package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import kotlin.ranges.coerceIn

internal class FiltrosBackTtl(private val v: Double) : Function1<Config, Config> {
    /**
     * Truncates toward zero, then clamps to 0..5000, so 7300.9 gives 5000 and -12.0 gives 0.
     */
    override fun invoke(config: Config): Config = config.copy(
        backTtlMs = (v.toLong()).coerceIn(0L, 5000L)
    )
}
