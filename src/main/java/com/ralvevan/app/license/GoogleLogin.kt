/*
 * Signs a user in to Firebase with a Google account picked through the Credential Manager, and
 * signs them out again. signIn asks for a Google ID credential, pulls out its ID token, exchanges
 * it for a Firebase credential and reports through done, where null means success and a string is
 * the message to show. signOut ends the Firebase session, wipes the local license cache, then
 * clears the device credential state before calling done. Credential Manager callbacks run on the
 * main executor of the given context.
 */
package com.ralvevan.app.license

import android.app.Activity
import android.content.Context

import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.ralvevan.app.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

/**
 * Login com a conta Google pelo Credential Manager.
 * A conta escolhida vira um "token" que o Firebase troca por uma sessão.
 */
object GoogleLogin {

    /** Abre a tela de escolher conta e, se der certo, entra no Firebase. */
    fun signIn(act: Activity, done: (error: String?) -> Unit) {
        val webClientId = act.getString(R.string.default_web_client_id)

        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        CredentialManager.create(act).getCredentialAsync(
            act, request, null, ContextCompat.getMainExecutor(act),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Only a CustomCredential of the Google ID token type is accepted; any other
                    // credential ends with the same "Conta não reconhecida." message.
                    if (cred is CustomCredential &&
                        cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        // createFrom may throw on bad data, and runCatching turns that into null
                        // so it takes the same error path as a missing token.
                        val idToken = runCatching { GoogleIdTokenCredential.createFrom(cred.data).idToken }.getOrNull()
                        if (idToken == null) {
                            done("Conta não reconhecida.")
                            return
                        }
                        // The access token argument is null, so only the ID token is sent to
                        // Firebase.
                        val firebaseCred = GoogleAuthProvider.getCredential(idToken, null)
                        FirebaseAuth.getInstance().signInWithCredential(firebaseCred)
                            .addOnSuccessListener { done(null) }
                            .addOnFailureListener { done("Não deu para entrar: verifique a internet e tente de novo.") }
                    } else {
                        done("Conta não reconhecida.")
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // Cancelling gives an empty string rather than null, so callers must read ""
                    // as "nothing to show" and not as a successful sign-in.
                    val msg = when (e) {
                        is GetCredentialCancellationException -> ""   // cancelou de propósito: não mostrar erro
                        is NoCredentialException -> "Nenhuma conta Google neste celular. Adicione uma em Configurações → Contas."
                        else -> "Não deu para abrir o login do Google (" + e.type + ")."
                    }
                    done(msg)
                }
            }
        )
    }

    /** Sai de tudo: conta do app, licença guardada e estado de credenciais do celular. */
    fun signOut(ctx: Context, done: () -> Unit) {
        FirebaseAuth.getInstance().signOut()
        // Clearing the license preferences here also drops the accepted terms version, so the next
        // signed-in driver is checked from scratch.
        License.clear(ctx)
        CredentialManager.create(ctx).clearCredentialStateAsync(
            ClearCredentialStateRequest(), null, ContextCompat.getMainExecutor(ctx),
            object : CredentialManagerCallback<Void?, ClearCredentialException> {
                // Both outcomes call done, so a failure to clear the credential state never blocks
                // sign-out.
                override fun onResult(result: Void?) = done()
                override fun onError(e: ClearCredentialException) = done()
            }
        )
    }
}
