/*
 * Tap callback that opens a WhatsApp chat with a prefilled message asking to change the account's
 * phone number. The message includes the device code and ends with an empty field for the new
 * number.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.license.License

internal class MainActivityLicencaTelefone(
    private val activity: MainActivity,
    private val codigo: String,
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any failure to build or start the intent, so the tap does nothing
        // instead of crashing.
        runCatching {
            activity.startActivity(
                License.whatsappIntent(
                    activity,
                    "Olá! Quero trocar o telefone da minha conta no KMBom. " +
                        "Código do aparelho: $codigo. Telefone novo: "
                ),
            )
        }
    }
}
