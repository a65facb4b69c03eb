package com.ralvevan.app.license

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Atualização over-the-air (OTA). No Firestore o doc `meta/app` guarda o `latestCode` (versionCode
 * publicado), `minCode` (menor versão aceita), a `url` do APK e o `notes`, além dos dados de pagamento.
 *
 * O app compara o versionCode local com o publicado:
 * - `available()`: há versão nova (`latestCode` acima da instalada).
 * - `mandatory()`: a instalada está abaixo de `minCode`.
 *
 * Cache local (SharedPreferences), igual ao resto do app.
 */
object Updates {
    data class Info(val latestCode: Long, val latestName: String, val url: String, val minCode: Long, val notes: String)

    /** Dados de pagamento em cache (preço, preço "de", chave e titular do Pix). */
    data class Pay(val preco: Double, val precoDe: Double, val pixChave: String, val pixTitular: String)

    const val DOWNLOAD_URL = "https://updates.example/app-release.apk"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)

    /** versionCode da build em execução (longVersionCode no Android 9+). */
    fun myCode(ctx: Context): Long = runCatching {
        // If the lookup fails, this returns 0, so any published latestCode or minCode above 0
        // counts as newer or mandatory.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }.getOrDefault(0L)

    fun cached(ctx: Context): Info? {
        val p = prefs(ctx)
        // The "latestCode" key only exists after one successful refresh, so until then available()
        // and mandatory() both return null.
        if (!p.contains("latestCode")) return null
        return Info(p.getLong("latestCode", 0L), p.getString("latestName", "") ?: "",
            p.getString("url", DOWNLOAD_URL) ?: DOWNLOAD_URL,
            p.getLong("minCode", 0L), p.getString("notes", "") ?: "")
    }

    /** Nova versão disponível (não obrigatória). */
    fun available(ctx: Context): Info? {
        val i = cached(ctx) ?: return null
        return if (i.latestCode > myCode(ctx)) i else null
    }

    /** Instalada abaixo da versão mínima aceita. */
    fun mandatory(ctx: Context): Info? {
        val i = cached(ctx) ?: return null
        // A missing minCode is stored as 0 and never exceeds the installed code, so no update is
        // forced.
        return if (i.minCode > myCode(ctx)) i else null
    }

    /** Lê `meta/app` no Firestore e cacheia; `done` é chamado também em caso de falha. */
    fun refresh(ctx: Context, done: () -> Unit = {}) {
        // The callback can run after the caller is gone, so it keeps the application context
        // rather than an activity.
        val app = ctx.applicationContext
        FirebaseFirestore.getInstance().collection("meta").document("app").get()
            .addOnSuccessListener { d ->
                if (d.exists()) prefs(app).edit()
                    .putLong("latestCode", d.getLong("latestCode") ?: 0L)
                    .putString("latestName", d.getString("latestName") ?: "")
                    .putString("url", d.getString("url") ?: DOWNLOAD_URL)
                    .putLong("minCode", d.getLong("minCode") ?: 0L)
                    .putString("notes", d.getString("notes") ?: "")
                    .putFloat("preco", (d.getDouble("preco") ?: 0.0).toFloat())
                    .putFloat("precoDe", (d.getDouble("precoDe") ?: 0.0).toFloat())
                    .putString("pixChave", d.getString("pixChave") ?: "")
                    .putString("pixTitular", d.getString("pixTitular") ?: "")
                    .putString("payUrl", d.getString("payUrl") ?: "")
                    .apply()
                // This runs even when the document is missing; the cache is then left as it was.
                done()
            }.addOnFailureListener { done() }
    }

    /** Dados do pagamento (do cache, via meta/app). */
    fun pay(ctx: Context): Pay {
        val p = prefs(ctx)
        // Prices round-trip through Float, so 19.9 reads back as 19.899999618530273.
        return Pay(p.getFloat("preco", 0f).toDouble(), p.getFloat("precoDe", 0f).toDouble(),
            p.getString("pixChave", "") ?: "", p.getString("pixTitular", "") ?: "")
    }

    /** Link da página de pagamento publicada no Firestore, se houver (meta/app.payUrl). */
    fun payUrl(ctx: Context): String? =
        prefs(ctx).getString("payUrl", "")?.trim()?.trimEnd('/')?.takeIf { it.startsWith("https://") && it.length > 12 }

    /** Abre a URL de download do APK no navegador (base no cache; fallback no DOWNLOAD_URL). */
    fun openDownload(ctx: Context) {
        // A cached url that is empty or not https falls back to DOWNLOAD_URL.
        val url = cached(ctx)?.url?.takeIf { it.startsWith("https://") } ?: DOWNLOAD_URL
        runCatching {
            // NEW_TASK lets this start from a non-activity context; runCatching drops the failure
            // when nothing can open the link.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
