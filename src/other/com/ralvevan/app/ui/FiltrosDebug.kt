package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Copies the boolean straight into debug; PainelDebug writes this same field.
 */
internal class FiltrosDebug(private val v: Boolean) : Function1<Config, Config> {
    override fun invoke(config: Config): Config = config.copy(
        debug = v
    )
}
