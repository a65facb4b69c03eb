/*
 * Config update returning a copy whose pixCity is the captured value, stored untrimmed.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

internal class ParticularesPanelClientesPagePixCity(
    private val v: String
) : Function1<Config, Config> {
    override fun invoke(it: Config): Config = it.copy(pixCity = v)
}
