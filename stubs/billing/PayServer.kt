// Stand-in for the payment server behind meta/app.payUrl (a billing service that can't be had
// here): a small HTTPS server on this machine's loopback, with a key made by the JDK's keytool.
// start() points meta/app.payUrl at it in the Firestore stand-in and makes this JVM's HTTPS
// clients trust its key. It checks the bearer token and the device code, answers /pix with a
// pending Pix and /conferir with "liberado": false; it never answers paid and writes no licence.
package billing

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvevan.app.core.Pix
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object PayServer {
    private var server: HttpsServer? = null

    /** Starts the server (once) and returns its address, which meta/app.payUrl now holds. */
    @Synchronized fun start(valor: Double = 29.90): String {
        val s = server ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { srv ->
            val ssl = ssl()
            srv.httpsConfigurator = HttpsConfigurator(ssl)
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            srv.createContext("/") { ex ->
                val body = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrNull()
                val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
                val (code, json) = when {
                    ex.requestHeaders.getFirst("authorization")?.startsWith("Bearer ") != true || token.isNullOrEmpty() ->
                        401 to JSONObject().put("erro", "Entre com o Google de novo.")
                    body?.optString("code").isNullOrBlank() -> 400 to JSONObject().put("erro", "Falta o código do aparelho.")
                    ex.requestURI.path == "/pix" -> {
                        val id = UUID.randomUUID().toString().replace("-", "").take(12)
                        200 to JSONObject().put("id", id).put("valor", valor)
                            .put("qr", Pix.payload("pagamentos@example.com", Pix.KeyType.EMAIL, "Recebedor", "Sinop", valor, id))
                            .put("expiresAt", System.currentTimeMillis() + 30 * 60_000L)
                    }
                    ex.requestURI.path == "/conferir" -> 200 to JSONObject().put("liberado", false)
                    else -> 404 to JSONObject().put("erro", "Endereço de pagamento desconhecido.")
                }
                val out = json.toString().toByteArray()
                ex.responseHeaders.add("content-type", "application/json")
                ex.sendResponseHeaders(code, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            srv.start()
            server = srv
        }
        val url = "https://localhost:${s.address.port}"
        FirebaseFirestore.getInstance().collection("meta").document("app").set(mapOf("payUrl" to url), SetOptions.merge())
        return url
    }

    /** A key pair for localhost made by keytool, used by the server and trusted by the clients. */
    private fun ssl(): SSLContext {
        val file = File.createTempFile("payserver", ".p12").apply { delete(); deleteOnExit() }
        val pass = UUID.randomUUID().toString()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "pay", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool failed" }
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
