/*
 * Copies a Config, setting autoReserve to the constructor flag.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

internal class PainelFlagConfig(private val v: Boolean) : (Config) -> Config {
    override fun invoke(it: Config) = it.copy(autoReserve = v)
}
