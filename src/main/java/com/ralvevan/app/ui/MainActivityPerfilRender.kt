/*
 * Callback that re-renders the activity and passes resetScroll as true.
 */
package com.ralvevan.app.ui

internal class MainActivityPerfilRender(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.render(resetScroll = true)
    }
}
