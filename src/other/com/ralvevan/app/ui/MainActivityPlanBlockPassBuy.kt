/*
 * Config transformer that removes the purchase equal to pb from passes. If no purchase matches,
 * passes stays unchanged.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Config
import com.ralvevan.app.core.PassBuy

internal class MainActivityPlanBlockPassBuy(private val pb: PassBuy) : (Config) -> Config {
    override fun invoke(c: Config): Config {
        return c.copy(passes = c.passes - pb)
    }
}
