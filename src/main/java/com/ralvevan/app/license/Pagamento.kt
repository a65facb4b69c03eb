package com.ralvevan.app.license

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Cobrança automática por Pix, pela url de pagamento configurada. Gera o Pix deste aparelho,
 * confere se já foi pago e lista os pedidos do usuário.
 */
object Pagamento {

    data class Pix(val id: String, val valor: Double, val qr: String, val expiresAt: Long)

    // id, valor, status e criado em epoch (ms).
    data class Item(val id: String, val valor: Double, val status: String, val at: Long)

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so requests run one at a time in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** Pede um Pix pra este aparelho. */
    fun gerar(ctx: Context, done: (Pix?, String?) -> Unit) {
        post(ctx, "/pix") { json, erro ->
            val id = json?.optString("id").orEmpty()
            val qr = json?.optString("qr").orEmpty()
            // A blank id or qr counts as a failure. The transport error is preferred over the
            // incomplete-Pix message.
            if (json == null || id.isBlank() || qr.isBlank()) return@post done(null, erro ?: "O Pix veio incompleto. Tente de novo.")
            // A missing valor becomes 0.0 and a missing expiresAt becomes 0.
            done(Pix(id, json.optDouble("valor", 0.0), qr, json.optLong("expiresAt")), null)
        }
    }

    /** Manda o código do aparelho pra api em path e devolve a resposta (ou o erro) no main. */
    private fun post(ctx: Context, path: String, done: (JSONObject?, String?) -> Unit) {
        val app = ctx.applicationContext
        val primeira = Updates.payUrl(app)
        // These early failures call done right away on the caller's thread, not through main.
        if (primeira == null) return done(null, "Pagamento automático ainda não está ligado. Use a chave Pix.")
        val user = FirebaseAuth.getInstance().currentUser
            ?: return done(null, "Entre com o Google primeiro.")
        val code = License.deviceCode(app)
        // rede fora do main; o resultado volta pro main pra mexer em UI.
        io.execute {
            // Any exception, such as a timeout, an I/O error or a bad URL, becomes the
            // no-connection message.
            val (json, erro) = runCatching { fetch(user, primeira, path, code) }
                .getOrElse { null to "Sem conexão. Verifique a internet e tente de novo." }
            main.post { done(json, erro) }
        }
    }

    // roda em thread de background.
    private fun fetch(user: FirebaseUser, primeira: String, path: String, code: String): Pair<JSONObject?, String?> {
        // Reuses the cached ID token unless it has expired. A timeout here throws, and post
        // reports that as the no-connection message.
        val token = Tasks.await(user.getIdToken(false), 20, TimeUnit.SECONDS).token
            ?: return null to "Entre com o Google de novo."
        val con = (URL(primeira + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 30_000; doOutput = true
            setRequestProperty("authorization", "Bearer $token")
            setRequestProperty("content-type", "application/json")
        }
        con.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
        val ok = con.responseCode in 200..299
        // errorStream can be null, so raw falls back to "", which JSONObject rejects.
        val raw = (if (ok) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        con.disconnect()
        val json = runCatching { JSONObject(raw) }.getOrNull()
        if (ok && json != null) return json to null
        // On failure, the server's "erro" text is shown when present. Otherwise a generic message
        // is used.
        return null to (json?.optString("erro")?.takeIf { it.isNotBlank() } ?: "O servidor de pagamento não respondeu. Tente de novo.")
    }

    /** Pede pro servidor conferir o pagamento; devolve se o app foi liberado. */
    fun conferir(ctx: Context, done: (Boolean, String?) -> Unit) {
        post(ctx, "/conferir") { json, erro ->
            done(json?.optBoolean("liberado") ?: false, erro)
        }
    }

    /**
     * Os pedidos do usuário, lidos direto do `pagamentos`.
     * Filtra pelo uid e ordena aqui, do mais novo pro mais velho.
     */
    fun lista(done: (List<Item>) -> Unit) {
        // Without a signed-in user, the result is an empty list and no query runs.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return done(emptyList())
        FirebaseFirestore.getInstance().collection("pagamentos").whereEqualTo("uid", uid).get()
            .addOnSuccessListener { snap ->
                val itens = snap.documents.map {
                    // A missing createdAt becomes 0, so that item sorts last.
                    Item(it.id, it.getDouble("valor") ?: 0.0, it.getString("status").orEmpty(), it.getTimestamp("createdAt")?.toDate()?.time ?: 0L)
                }
                done(itens.sortedByDescending { it.at })
            }
            .addOnFailureListener { done(emptyList()) }
    }

    /** Status do pagamento escrito em português; os desconhecidos voltam como vieram. */
    fun statusLabel(s: String) = when (s) {
        "approved" -> "Pago"
        "pending" -> "Aguardando"
        "rejected" -> "Recusado"
        "cancelled" -> "Expirado"
        "refunded", "charged_back" -> "Devolvido"
        else -> s
    }
}
