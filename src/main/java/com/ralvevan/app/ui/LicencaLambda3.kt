package com.ralvevan.app.ui

/**
 * Holds the activity for as long as this callback stays referenced.
 */
internal class LicencaLambda3(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Always passes true, whatever state the caller is in.
        activity.render(true)
    }
}
