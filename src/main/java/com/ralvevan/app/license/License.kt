package com.ralvevan.app.license

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Date

/**
 * Liberação de uso do app.
 *
 * O app libera se:
 *  - é o DONO (meta/owner legível no servidor), ou
 *  - é o APARELHO (drivers/{uid}_{deviceCode}) com status "ok" dentro do
 *    prazo (until), ou "trial" dentro de createdAt + 3 dias.
 *
 * O resultado da checagem fica em cache local e vale offline por
 * OFFLINE_GRACE_MS a partir da última checagem.
 */
object License {
    const val PAID_DAYS = 30
    const val TRIAL_DAYS = 3
    /** Tolerância offline: 3 dias desde a última checagem. */
    const val OFFLINE_GRACE_MS = 3L * 86_400_000L
    /** Intervalo da checagem periódica: 3 horas. */
    const val CHECK_EVERY_MS = 3L * 3_600_000L

    const val PLATFORMS_TEXT =
        "Plataformas compatíveis hoje: 99, Urbano Norte e SIM Passageiro."
    /** Título da tela de termos. */
    const val TERMS_TITLE = "Antes de usar — leia e aceite"
    /** Versão atual dos termos: needsTerms compara com a versão aceita. */
    const val TERMS_VERSION = "3"

    /** Texto curto dos termos; o texto completo fica no TERMS_URL. */
    val TERMS_TEXT = listOf(
        "O Corrida Certa é uma ferramenta independente. Não tem vínculo com 99, Uber, Urbano Norte, SIM Passageiro ou qualquer outra plataforma.",
        "As plataformas podem proibir apps que leem a tela ou aceitam corridas sozinhos, e podem advertir, suspender ou bloquear a sua conta. Consulte as regras da sua plataforma. Ao continuar, você declara que conhece esse risco e decide usar o app mesmo assim.",
        "O aceite automático é opcional. Você liga e desliga quando quiser. Com ele desligado, o risco é menor.",
        "O app pode errar ou parar quando as plataformas mudam. Confira sempre a oferta. Se parar por mais de 1 dia, seus dias ficam congelados (veja os Termos).",
        "Não mexa no celular com o carro em movimento.",
        "Seus prints ficam só no seu celular. O servidor guarda seu cadastro, a licença, o registro dos seus pagamentos e um backup diário das suas configurações e do Histórico. Os detalhes estão na Política de Privacidade.",
        "O pagamento é feito por Pix dentro do app, processado pelo Mercado Pago, e a liberação é automática. Não há cobrança automática. Você pode desistir em até 7 dias depois do pagamento e receber o valor de volta."
    )
    /** Termos completos. */
    const val TERMS_URL = "https://site.example/termos.html"
    /** Política de privacidade. */
    const val PRIVACY_URL = "https://site.example/privacidade.html"

    private const val PREFS = "licenca"
    const val OWNER_WHATSAPP = "5500900000000"          // formato internacional, pra o link wa.me
    const val OWNER_WHATSAPP_SHOW = "(00) 90000-0000"   // formato pra MOSTRAR na tela (sem o 55)
    const val OWNER_NAME = "Marcos"
    private const val DAY_MS = 86_400_000L
    /** Alfabeto do código do aparelho, sem 0 O 1 I por legibilidade. */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()

    // ---- identidade do aparelho ---------------------------------------------

    fun deviceCode(ctx: Context): String {
        // Every device without an ANDROID_ID hashes "sem-id" and gets the same code.
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id"
        val h = MessageDigest.getInstance("SHA-256").digest(("corrida-certa:$id").toByteArray())
        // 8 caracteres do hash, no formato XXXX-XXXX
        val chars = (0 until 8).map { ALPHABET[((h[it].toInt() and 0xFF) % 32)] }.joinToString("")
        // Always 9 characters: 4, a hyphen, 4.
        val b = chars.substring(0, 4) + "-" + chars.substring(4)
        return b
    }

    /** Doc do driver = uid_deviceCode: um doc por conta e aparelho. */
    private fun docId(uid: String, code: String) = "${uid}_$code"

    fun canWork(ctx: Context): Boolean {
        val s = state(ctx)
        if (!s.allowed) return false
        if (needsTerms(ctx)) return false
        // Order matters: no access, then pending terms, then a mandatory update. The owner skips
        // only the update check.
        return s.role == Role.OWNER || Updates.mandatory(ctx) == null
    }

    /** Retorna true se o motorista liberado ainda não aceitou a versão atual dos termos. */
    fun needsTerms(ctx: Context): Boolean {
        val s = state(ctx)
        // Only an allowed driver is asked for terms; the owner never is.
        if (s.role != Role.DRIVER || !s.allowed) return false
        return prefs(ctx).getString("termsVer", null) != TERMS_VERSION
    }

    /** Grava o aceite da versão atual no doc do driver e, se der certo, no cache local. */
    fun acceptTerms(ctx: Context, done: (String?) -> Unit) {
        val app = ctx.applicationContext
        val user = auth.currentUser ?: return done("Entre com o Google primeiro.")
        val code = deviceCode(app)
        // update fails when the doc does not exist yet, so acceptance needs an earlier request.
        // The local termsVer is written only after the server confirms.
        db.collection("drivers").document(docId(user.uid, code)).update(mapOf(
            "termsAt" to FieldValue.serverTimestamp(),
            "termsVersion" to TERMS_VERSION
        )).addOnSuccessListener {
            prefs(app).edit().putString("termsVer", TERMS_VERSION).apply()
            done(null)
        }.addOnFailureListener {
            done("Não deu para registrar o aceite: verifique a internet e tente de novo.")
        }
    }

    data class State(
        val signedIn: Boolean,
        val email: String?,
        val role: Role,
        val status: Status,
        val checkedAt: Long,
        val name: String?,
        /** Vale ate (epoch ms). 0 = indeterminado. */
        val until: Long,
        val wasTrial: Boolean
    ) {
        /**
         * checkedAt = 0 (never checked) is never fresh. Grace is 259,200,000 ms.
         */
        val fresh get() = (System.currentTimeMillis() - checkedAt) < OFFLINE_GRACE_MS
        private val inTime get() = until == 0L || System.currentTimeMillis() < until
        val allowed get() = signedIn && fresh && when (role) {
            Role.OWNER -> true
            // "trial" soma a ok: expira pelo relógio, não por rede
            Role.DRIVER -> (status == Status.OK || status == Status.TRIAL) && inTime
            Role.NONE -> false
        }
        val daysLeft get() = if (until == 0L) Int.MAX_VALUE
            else Math.ceil((until - System.currentTimeMillis()).toDouble() / 86_400_000.0).toInt()
    }

    enum class Role { NONE, OWNER, DRIVER }
    enum class Status { NONE, TRIAL, OK, PEND, NO, EXPIRED }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun state(ctx: Context): State {
        val p = prefs(ctx)
        val user = auth.currentUser
        val uid = user?.uid
        val cachedUid = p.getString("uid", null)
        // o cache só vale para a mesma conta que o gravou
        val sameUser = user != null && cachedUid == uid
        return State(
            signedIn = user != null,
            email = user?.email,
            role = if (sameUser) runCatching { Role.valueOf(p.getString("role", "NONE")!!) }.getOrDefault(Role.NONE) else Role.NONE,
            status = if (sameUser) runCatching { Status.valueOf(p.getString("status", "NONE")!!) }.getOrDefault(Status.NONE) else Status.NONE,
            checkedAt = if (sameUser) p.getLong("checkedAt", 0L) else 0L,
            name = if (sameUser) p.getString("name", null) else null,
            until = if (sameUser) p.getLong("until", 0L) else 0L,
            wasTrial = if (sameUser) p.getBoolean("wasTrial", false) else false
        )
    }

    fun allowed(ctx: Context): Boolean = state(ctx).allowed

    // ---- cache local --------------------------------------------------------

    private fun save(ctx: Context, uid: String?, role: Role, status: Status,
                     name: String? = null, until: Long = 0L, wasTrial: Boolean = false) {
        // Every field is overwritten and checkedAt is set to now. Omitted until and wasTrial reset
        // to 0 and false.
        prefs(ctx).edit()
            .putString("uid", uid)
            .putString("role", role.name)
            .putString("status", status.name)
            .putLong("checkedAt", System.currentTimeMillis())
            .putString("name", name)
            .putLong("until", until)
            .putBoolean("wasTrial", wasTrial)
            .apply()
    }

    /**
     * Also removes termsVer, so a driver must accept again unless checkDriver syncs it from the
     * server.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()

    // ---- verificação online (grava cache) -----------------------------------

    /** Checa quem é e, a partir do dono vs driver, grava o cache. Chama done. */
    fun refresh(ctx: Context, done: (Boolean) -> Unit = {}) {
        val app = ctx.applicationContext
        val user = auth.currentUser
        // Signed out clears every cached field, termsVer included, and reports success because
        // there is nothing to check.
        if (user == null) { clear(app); done(true); return }
        // meta/owner só é legível pelo dono: se a leitura passa, é o dono; se é negada, confere o aparelho. SERVER lê direto do servidor, sem cache.
        db.collection("meta").document("owner").get(Source.SERVER)
            .addOnSuccessListener {
                save(app, user.uid, Role.OWNER, Status.OK, user.displayName)
                done(true)
            }
            .addOnFailureListener { e ->
                if (e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED)
                    checkDriver(app, user.uid, done)
                else
                    done(false) // sem rede agora. O cache anterior segue valendo até o prazo do offline.
            }
    }

    private fun checkDriver(ctx: Context, uid: String, done: (Boolean) -> Unit) {
        // fonte unica: drivers/{uid}_{code}
        val code = deviceCode(ctx)
        val ref = db.collection("drivers").document(docId(uid, code))
        // SERVER: status/until confiáveis agora, não um cache antigo
        ref.get(Source.SERVER).addOnSuccessListener { snap ->
            if (!snap.exists()) { save(ctx, uid, Role.DRIVER, Status.NONE); done(true); return@addOnSuccessListener }
            val name = snap.getString("name")
            val st = snap.getString("status")
            // sincroniza no cache local a versão dos termos já aceita no servidor
            val tv = snap.getString("termsVersion")
            // Runs before the status branch, so the accepted terms version is synced even for "no"
            // or pending docs.
            if (tv != null) prefs(ctx).edit().putString("termsVer", tv).apply()
            val trial = st == "trial"
            val until = when (st) {
                "trial" -> (snap.getTimestamp("createdAt")?.toDate()?.time ?: 0L) + 3 * DAY_MS
                "ok" -> snap.getTimestamp("until")?.toDate()?.time ?: 0L
                else -> 0L
            }
            when (st) {
                "trial", "ok" -> ref.update(mapOf("lastCheck" to FieldValue.serverTimestamp(),
                                                  "appVersion" to appVersion(ctx)))
                    .addOnSuccessListener { save(ctx, uid, Role.DRIVER, if (trial) Status.TRIAL else Status.OK, name, until, trial); done(true) }
                    .addOnFailureListener { e -> if (e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) { save(ctx, uid, Role.DRIVER, Status.EXPIRED, name, until, trial); done(true) } else done(false) }
                "no" -> { save(ctx, uid, Role.DRIVER, Status.NO, name); done(true) }
                else -> { save(ctx, uid, Role.DRIVER, Status.PEND, name); done(true) }
            }
        }.addOnFailureListener { e ->
            // Leitura negada vira NO; outra falha (sem rede) mantém o cache.
            if (e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                save(ctx, uid, Role.DRIVER, Status.NO); done(true)
            } else done(false)
        }
    }

    // ---- ações de uso -------------------------------------------------------

    /** Cadastra o aparelho: tenta o trial; se o servidor negar, grava o pedido com status "pend".
     *  Em qualquer sucesso, refaz a checagem antes de chamar done. */
    fun request(ctx: Context, name: String, phone: String, done: (String?) -> Unit) {
        val app = ctx.applicationContext
        val user = auth.currentUser ?: return done("Entre com o Google primeiro.")
        val code = deviceCode(app)
        val base = mapOf(
            "uid" to user.uid,
            "email" to (user.email ?: ""),
            "name" to name.trim(),
            "phone" to phone.trim(),
            "device" to deviceName(),
            "code" to code,
            "lastCheck" to FieldValue.serverTimestamp(),
            "appVersion" to appVersion(app),
            "termsAt" to FieldValue.serverTimestamp(),
            "termsVersion" to TERMS_VERSION
        )
        val refSub = db.collection("drivers").document(docId(user.uid, code))

        fun temDoc() {
            // set replaces the whole doc, so an earlier status on this account and device is
            // overwritten with "pend". done(null) follows refresh whatever refresh reports.
            refSub.set(base + mapOf("status" to "pend", "createdAt" to FieldValue.serverTimestamp()))
                .addOnSuccessListener { refresh(app) { done(null) } }
                .addOnFailureListener { done("Não deu para enviar: verifique a internet e tente de novo.") }
        }

        // Trial só na primeira vez do aparelho, marcado em trials/{deviceCode}.
        val trialRef = db.collection("trials").document(code)
        // The batch is atomic: if either write is denied, neither applies, so the driver doc is
        // never left as "trial" without the trials/{code} mark. Any PERMISSION_DENIED falls back
        // to a "pend" request.
        db.batch()
            .set(trialRef, mapOf("uid" to user.uid, "at" to FieldValue.serverTimestamp()))
            .set(refSub, base + mapOf("status" to "trial", "createdAt" to FieldValue.serverTimestamp()))
            .commit()
            .addOnSuccessListener { refresh(app) { done(null) } }
            .addOnFailureListener { e ->
                if (e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                    temDoc()
                } else done("Não deu para enviar: verifique a internet e tente de novo.")
            }
    }

    /** Versão instalada do app, gravada no doc do driver; "?" se não der para ler. */
    private fun appVersion(ctx: Context): String = try {
        // Any failure, not only a missing package, returns "?".
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (_: Throwable) { "?" }

    fun deviceName(): String {
        val s = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNullOrBlank().not() }
            .joinToString(" ")
        // Example: "samsung" and "SM-A515F" give "Samsung SM-A515F". When both are blank the
        // result is "".
        return s.replaceFirstChar { it.uppercase() }
    }

    // ---- ações de uso -------------------------------------------------------

    /** Abre o WhatsApp do dono com a mensagem pronta (por padrão, pedido de liberação + código do aparelho). */
    fun whatsappIntent(ctx: Context, msg: String = "Olá! Quero liberar o Corrida Certa. Código do aparelho: ${deviceCode(ctx)}"): Intent {
        // URLEncoder encodes spaces as "+" and the hyphen in the code stays as is.
        val uri = Uri.parse("https://wa.me/$OWNER_WHATSAPP?text=" + URLEncoder.encode(msg, "UTF-8"))
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Abre o WhatsApp do dono avisando do pagamento já feito, com o preço quando houver. */
    fun paidIntent(ctx: Context, price: String?): Intent {
        // No price gives no parentheses. "R$ 20" becomes " (R$ 20)".
        val suffix = price?.let { " ($it)" } ?: ""
        val msg = "Olá! Já paguei o Corrida Certa$suffix. Vou mandar o comprovante. Código do aparelho: " + deviceCode(ctx)
        val uri = Uri.parse("https://wa.me/$OWNER_WHATSAPP?text=" + URLEncoder.encode(msg, "UTF-8"))
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

}

/** Converte milissegundos de epoch em Timestamp do Firebase. */
fun toTimestamp(ms: Long) = Timestamp(Date(ms))
