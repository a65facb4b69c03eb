/*
 * Config transformer that records a pass bought at a custom price v for a ride app. It appends a
 * PassBuy with a fixed label to a copy of Config.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import com.ralvevan.app.core.PassBuy
import com.ralvevan.app.core.RideApp

internal class MainActivityPlanBlockOutro(
    private val app: RideApp,
    private val v: Double,
) : (Config) -> Config {
    override fun invoke(c: Config): Config {
        // ts is taken from the clock when the transformer runs, not when it is built.
        return c.copy(
            passes = c.passes + PassBuy(
                app = app,
                label = "outro valor",
                price = v,
                ts = System.currentTimeMillis(),
            ),
        )
    }
}
