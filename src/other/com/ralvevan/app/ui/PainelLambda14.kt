package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Writes the same debug field as FiltrosLambda13, so either one overrides the other.
 */
internal class PainelLambda14(private val v: Boolean) : Function1<Config, Config> {
    override fun invoke(config: Config): Config = config.copy(
        debug = v
    )
}
