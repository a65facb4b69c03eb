package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Sets panelBubble to v, so it can switch the bubble off as well as on.
 */
internal class MainActivityPainelBubble(private val v: Boolean) : (Config) -> Config {
    override fun invoke(it: Config): Config {
        return it.copy(panelBubble = v)
    }
}
