package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import kotlin.ranges.coerceIn

internal class FiltrosSensitivity(private val v: Double) : Function1<Config, Config> {
    /**
     * Truncates, then clamps to 0..120, so 130.7 gives 120 and 45.9 gives 45.
     */
    override fun invoke(config: Config): Config = config.copy(
        sensitivity = (v.toInt()).coerceIn(0, 120)
    )
}
