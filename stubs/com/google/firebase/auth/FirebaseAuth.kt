// Stand-in for Firebase Auth (a sign-in service, not served on Maven Central). It keeps one local
// user, made from the claims of the Google ID token that signInWithCredential receives; signOut
// clears it and getIdToken answers that token. Results come through play-services-tasks.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = runCatching {
            JSONObject(String(Base64.decode(credential.idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP)))
        }.getOrNull()
        val sub = claims?.optString("sub").orEmpty()
        if (sub.isBlank()) return Tasks.forException(IllegalArgumentException("invalid Google ID token"))
        val user = FirebaseUser(sub, claims!!.optString("email").ifBlank { null },
            claims.optString("name").ifBlank { null }, credential.idToken)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String, val email: String?, val displayName: String?, private val idToken: String,
) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken.orEmpty())
}
