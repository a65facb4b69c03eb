package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Config updater that replaces only targetRide with v and leaves the other fields unchanged.
 */
internal class MainActivityMetaCardTargetRide(private val v: Double) : (Config) -> Config {
    override fun invoke(it: Config): Config {
        return it.copy(targetRide = v)
    }
}
