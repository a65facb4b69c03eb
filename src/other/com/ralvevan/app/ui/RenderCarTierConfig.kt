/*
 * Copies a Config, replacing only general.ratePerKmPartner with the tier's perKm rate.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Car
import com.ralvevan.app.core.Config

internal class RenderCarTierConfig(private val t: Car.Tier) : (Config) -> Config {
    override fun invoke(it: Config) = it.copy(
        general = it.general.copy(ratePerKmPartner = t.perKm),
    )
}
