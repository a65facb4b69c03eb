package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import kotlin.ranges.coerceIn

internal class FiltrosAdvance(private val v: Double) : Function1<Config, Config> {
    /**
     * Same truncate-then-clamp as sensitivity, with the same 0..120 range: 99.99 gives 99.
     */
    override fun invoke(config: Config): Config = config.copy(
        advance = (v.toInt()).coerceIn(0, 120)
    )
}
