package com.ralvevan.app.ui

import com.ralvevan.app.core.Config

/**
 * Config updater that sets keeperActive to v and leaves every other field as it was.
 */
internal class MainActivityMetaCardKeeperActive(private val v: Boolean) : (Config) -> Config {
    override fun invoke(it: Config): Config {
        return it.copy(keeperActive = v)
    }
}
