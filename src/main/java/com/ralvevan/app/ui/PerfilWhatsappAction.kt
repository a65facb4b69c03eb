/*
 * Starts the intent built by License.whatsappIntent when invoked.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.license.License

internal class PerfilWhatsappAction(private val kit: Kit, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Any exception from launching it is discarded.
        runCatching { activity.startActivity(License.whatsappIntent(activity)) }
    }
}
