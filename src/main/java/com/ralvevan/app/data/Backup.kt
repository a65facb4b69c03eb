package com.ralvevan.app.data

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.io.File
import kotlin.io.readLines
import kotlin.io.writeText

/**
 * Backup NA NUVEM (Firestore): guarda a configuração + o histórico
 * atrelados à conta Google logada.
 */
object Backup {
    private const val PREFS = "backup"
    private const val MAX_LINES = 800
    private val db get() = FirebaseFirestore.getInstance()

    /** Quando salvamos pela última vez (ms) — pra o auto-backup não repetir em vão. */
    fun lastAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("at", 0L)

    /** Salva config+histórico na conta logada. [done] com null = ok; senão, a mensagem de erro. */
    fun save(ctx: Context, done: (String?) -> Unit = {}) {
        val app = ctx.applicationContext
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { done("Entre com o Google primeiro."); return }
        val config = app.getSharedPreferences("ralvevan", Context.MODE_PRIVATE).getString("config", null).orEmpty()
        // limita o histórico às últimas MAX_LINES linhas.
        val hist = File(app.filesDir, "historico.jsonl").takeIf { it.exists() }?.readLines()
            ?.takeLast(MAX_LINES)?.joinToString("\n").orEmpty()
        val data = mapOf(
            "at" to FieldValue.serverTimestamp(),
            "config" to config,
            "history" to hist,
            "appVersion" to (runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "?"),
        )
        // set() replaces the whole document, one per account.
        db.collection("backups").document(uid).set(data)
            .addOnSuccessListener {
                // Stamped with the device clock, and only on success, so a failed save lets
                // autoSave try again on its next call.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("at", System.currentTimeMillis()).apply()
                done(null)
            }
            .addOnFailureListener { done("Não deu para salvar o backup: verifique a internet.") }
    }

    /** Auto-backup: salva (em silêncio) se já passou mais de 1 dia. */
    fun autoSave(ctx: Context) {
        // 24 h is 86,400,000 ms. lastAt is 0 when nothing was ever saved, so the first call always
        // saves.
        if (System.currentTimeMillis() - lastAt(ctx) > 24 * 60 * 60 * 1000L) save(ctx)
    }

    /** Quando o backup remoto foi feito (lê do SERVIDOR, não do cache), ou null se não der/não houver. */
    fun remoteDate(done: (Long?) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return done(null)
        db.collection("backups").document(uid).get(Source.SERVER)
            .addOnSuccessListener { done((it.get("at") as? Timestamp)?.toDate()?.time) }
            .addOnFailureListener { done(null) }
    }

    /** Restaura config+histórico salvos na conta logada. [done] com null = ok; senão, a mensagem de erro. */
    fun restore(ctx: Context, done: (String?) -> Unit) {
        val app = ctx.applicationContext
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { done("Entre com o Google primeiro."); return }
        // do SERVIDOR (não do cache).
        db.collection("backups").document(uid).get(Source.SERVER)
            .addOnSuccessListener { doc ->
                if (!doc.exists()) { done("Ainda não há backup desta conta."); return@addOnSuccessListener }
                val config = doc.getString("config").orEmpty()
                val history = doc.getString("history").orEmpty()
                // A blank remote config or history leaves the local one untouched.
                if (config.isNotBlank()) {
                    // commit() writes before returning, so the new config is stored before
                    // Store.reload() runs.
                    app.getSharedPreferences("ralvevan", Context.MODE_PRIVATE).edit().putString("config", config).commit()
                    Store.reload() // recarrega a config salva
                }
                // Replaces the whole local history rather than merging. The saved text was joined
                // without a final newline, so one is added here to keep later appended lines
                // separate.
                if (history.isNotBlank()) File(app.filesDir, "historico.jsonl").writeText(history + "\n")
                done(null)
            }
            .addOnFailureListener { done("Não deu para restaurar: verifique a internet.") }
    }
}
