package com.ralvevan.app.core

/**
 * Defaults: profile enabled, not accepting all, custom filter set off.
 */
data class AppProfile(
    val enabled: Boolean = true,
    val acceptAll: Boolean = false,
    val useCustom: Boolean = false,
    val custom: FilterSet = FilterSet(),
)
