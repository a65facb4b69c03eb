/*
 * A no-argument callback that calls render(true) on the activity it holds whenever it is invoked.
 */
package com.ralvevan.app.ui

internal class MainActivityLicencaRender(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.render(true)
    }
}
