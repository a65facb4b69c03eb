/*
 * Config transformer that records the chosen plan's id for a ride app by adding an app-to-id pair
 * to plans in a copied Config.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.AppPlan
import com.ralvevan.app.core.Config
import com.ralvevan.app.core.RideApp

internal class MainActivityPlanBlockPlano(
    private val app: RideApp,
    private val plan: AppPlan,
) : (Config) -> Config {
    override fun invoke(it: Config): Config {
        return it.copy(plans = it.plans + (app to plan.id))
    }
}
