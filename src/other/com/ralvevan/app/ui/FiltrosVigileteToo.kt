package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Copies the boolean straight into vigileteToo; the other Config fields are kept.
 */
internal class FiltrosVigileteToo(private val v: Boolean) : Function1<Config, Config> {
    override fun invoke(config: Config): Config = config.copy(
        vigileteToo = v
    )
}
