package com.ralvevan.app.ui

import com.ralvevan.app.core.Car
import com.ralvevan.app.core.Config

internal class MainActivityRenderCarTier(private val t: Car.Tier) : (Config) -> Config {
    override fun invoke(it: Config): Config {
        // Nested copy that changes only general.minPerKm, keeping the other general fields and the
        // rest of Config.
        return it.copy(general = it.general.copy(minPerKm = t.perKm))
    }
}
