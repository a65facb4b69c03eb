/*
 * Opens the WhatsApp intent from the single-argument License.whatsappIntent. runCatching silently
 * ignores any failure to start it.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.license.License

internal class MainActivityPerfilWhatsapp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        runCatching {
            activity.startActivity(License.whatsappIntent(activity))
        }
    }
}
