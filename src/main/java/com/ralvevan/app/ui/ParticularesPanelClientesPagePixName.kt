/*
 * Config update returning a copy whose pixName is the captured value, stored untrimmed.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

internal class ParticularesPanelClientesPagePixName(
    private val v: String
) : Function1<Config, Config> {
    override fun invoke(it: Config): Config = it.copy(pixName = v)
}
