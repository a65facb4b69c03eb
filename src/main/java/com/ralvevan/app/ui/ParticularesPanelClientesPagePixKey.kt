/*
 * Config update returning a copy whose pixKey is the captured value trimmed, e.g. " abc " becomes
 * "abc".
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

internal class ParticularesPanelClientesPagePixKey(
    private val v: String
) : Function1<Config, Config> {
    override fun invoke(it: Config): Config = it.copy(pixKey = v.trim())
}
