package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Copies the boolean straight into restrictCamera; the other Config fields are kept.
 */
internal class FiltrosRestrictCamera(private val v: Boolean) : Function1<Config, Config> {
    override fun invoke(config: Config): Config = config.copy(
        restrictCamera = v
    )
}
