/*
 * Config transformer that records the purchase of a predefined pass option for a ride app. It
 * returns a copy of Config whose passes gain a new PassBuy carrying the option's label and price.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import com.ralvevan.app.core.PassBuy
import com.ralvevan.app.core.PassOption
import com.ralvevan.app.core.RideApp

internal class MainActivityPlanBlockOpcao(
    private val app: RideApp,
    private val option: PassOption,
) : (Config) -> Config {
    override fun invoke(c: Config): Config {
        // ts is read when the transformer runs, not when it is built.
        return c.copy(
            passes = c.passes + PassBuy(
                app = app,
                label = option.label,
                price = option.price,
                ts = System.currentTimeMillis(),
            ),
        )
    }
}
