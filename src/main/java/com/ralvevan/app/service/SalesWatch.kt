/*
 * Turns approved payment documents into instant notifications and also posts one daily total.
 * start() attaches a Firestore snapshot listener that is filtered by a saved cutoff time. Each
 * callback notifies the approved documents not yet seen, in approval order, then advances the
 * cutoff and rewrites the seen-ID set in shared preferences, so a recreated listener skips sales
 * already shown. dailySummary() is separate: callers may invoke it often, and it acts once per
 * calendar day at or after 22:00. Both paths share one channel, one notification builder and one
 * preferences file.
 */
package com.ralvevan.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.ralvevan.app.R
import com.ralvevan.app.core.Num
import com.ralvevan.app.ui.MainActivity
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Avisa quando um pagamento é aprovado e manda um resumo diário do
 * total do dia às 22h.
 *
 * Ouve em tempo real a coleção `pagamentos` a partir do momento em que
 * liga o aviso. Cada documento novo com status "approved" vira uma
 * notificação. A "linha de partida" e os IDs já avisados são salvos para
 * não repetir venda antiga quando o listener é recriado.
 */
class SalesWatch(private val ctx: Context) {

    /**
     * Keys used: "desde" (cutoff in millis), "vistos" (IDs already notified) and "resumo" (date
     * key of the last summary sent).
     */
    private val prefs = ctx.getSharedPreferences("vendas_aviso", Context.MODE_PRIVATE)
    private val nm: NotificationManager = ctx.getSystemService(NotificationManager::class.java)!!
    private var reg: ListenerRegistration? = null

    val running: Boolean get() = reg != null

    fun start() {
        // Makes start() idempotent, since a second listener would duplicate every notification.
        if (reg != null) return
        // The cutoff is seeded only the first time, so later starts resume from the last approval
        // seen instead of from now.
        if (!prefs.contains("desde")) {
            prefs.edit().putLong("desde", System.currentTimeMillis()).apply()
        }
        val desde = prefs.getLong("desde", System.currentTimeMillis())
        reg = FirebaseFirestore.getInstance()
            .collection("pagamentos")
            .whereGreaterThan("aprovadoAt", Timestamp(Date(desde)))
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) {
                    // A listener error drops the registration, so running turns false and a later
                    // start() can attach again.
                    if (e != null) stop()
                    return@addSnapshotListener
                }
                // Every snapshot carries all matching documents, not just changes, and the query's
                // cutoff is fixed when the listener is registered, so this set and the stored
                // cutoff are what stop repeats within one listener.
                val vistos = prefs.getStringSet("vistos", emptySet())!!.toMutableSet()
                // Starts from the stored cutoff, which earlier snapshots may already have moved
                // past the query's value. Sales at or before it were already notified, even once
                // their IDs have left the capped set.
                var novo = prefs.getLong("desde", desde)
                snap.documents
                    .filter { it.getString("status") == "approved" && !vistos.contains(it.id) && approvedAtMillis(it) > novo }
                    .sortedBy { approvedAtMillis(it) }
                    .forEach { doc ->
                        notifySale(doc)
                        vistos.add(doc.id)
                        // Example: cutoff 1000 and new approvals at 1500 and 1200 give a new
                        // cutoff of 1500.
                        novo = maxOf(novo, approvedAtMillis(doc))
                    }
                // Written after every snapshot, even an empty one, and the ID set is capped at 200
                // entries.
                prefs.edit()
                    .putLong("desde", novo)
                    .putStringSet("vistos", vistos.toList().takeLast(200).toSet())
                    .apply()
            }
    }

    fun stop() {
        reg?.remove()
        reg = null
    }

    /**
     * A missing timestamp gives 0, so that document sorts first and never raises the cutoff.
     */
    private fun approvedAtMillis(d: DocumentSnapshot): Long =
        d.getTimestamp("aprovadoAt")?.toDate()?.time ?: 0L

    /**
     * Below Android 13 no runtime permission is needed, and from 13 on a missing grant makes both
     * notify paths return silently.
     */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun channel() {
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "Vendas", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Avisa na hora quando um motorista paga, e o resumo do dia às 22 h"
                }
            )
        }
    }

    private fun build(title: String, body: String): Notification {
        // The fixed request code 3 and FLAG_UPDATE_CURRENT mean all these notifications share one
        // PendingIntent, which opens MainActivity with "abrir"="vendas".
        val pi = PendingIntent.getActivity(
            ctx, 3,
            Intent(ctx, MainActivity::class.java).putExtra("abrir", "vendas")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_mark)
            .setColor(0xFF2FBF71.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
    }

    private fun notifySale(d: DocumentSnapshot) {
        if (!canNotify()) return
        channel()
        // Missing fields fall back: valor 0.0, dias 30, nome "Motorista", and any tipo other than
        // "cartao" shows as Pix.
        val valor = (d.get("valor") as? Number)?.toDouble() ?: 0.0
        val tipo = if (d.getString("tipo") == "cartao") "Cartão" else "Pix"
        val dias = (d.get("dias") as? Number)?.toInt() ?: 30
        val ate = d.getTimestamp("novoUntil")?.toDate()
        val nome = d.getString("nome")?.takeIf { it.isNotBlank() } ?: "Motorista"
        // Example: a novoUntil of 5 March adds " · liberado até 05/03", and a missing one adds
        // nothing.
        val ateTxt = if (ate != null)
            " · liberado até ${SimpleDateFormat("dd/MM", Locale("pt", "BR")).format(ate)}" else ""
        val body = "$nome · $tipo · $dias dias$ateTxt"
        runCatching {
            // The ID comes from the document ID's hash, so notifying the same payment again
            // replaces its notification, and runCatching swallows any posting exception.
            nm.notify(d.id.hashCode(), build("💰 Nova venda · R$ ${Num.money(valor)}", body))
        }
    }

    /** Resumo do dia, uma vez por dia, a partir das 22h. */
    fun dailySummary() {
        val cal = Calendar.getInstance()
        // The date key checked next allows only one summary per day.
        if (cal.get(Calendar.HOUR_OF_DAY) < 22) return
        val chave = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        if (prefs.getString("resumo", null) == chave) return
        if (!canNotify()) return
        // The key is saved before the query, so repeated calls that evening don't query again, and
        // the failure listener clears it to allow a retry.
        prefs.edit().putString("resumo", chave).apply()
        // Rewinds to local midnight today, so approvals from 00:00 on are counted.
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        FirebaseFirestore.getInstance().collection("pagamentos")
            .whereGreaterThanOrEqualTo("aprovadoAt", Timestamp(cal.time))
            .get()
            .addOnSuccessListener { snap ->
                val dia = snap.documents.filter { it.getString("status") == "approved" }
                // A day with no sales stays marked as done, so no summary is sent for it.
                if (dia.isEmpty()) return@addOnSuccessListener
                // Example: values 10, 25.5 and one missing add up to 35.5.
                val total = dia.sumOf { (it.get("valor") as? Number)?.toDouble() ?: 0.0 }
                channel()
                runCatching {
                    // The fixed ID makes each summary replace the previous one.
                    nm.notify(ID_RESUMO, build(
                        "Resumo de hoje: R$ ${Num.money(total)}",
                        "${dia.size} venda${if (dia.size == 1) "" else "s"} hoje. Toque para ver os detalhes.",
                    ))
                }
            }
            .addOnFailureListener { prefs.edit().remove("resumo").apply() } // tenta de novo depois
    }

    companion object {
        private const val CH = "kmbom_vendas"
        private const val ID_RESUMO = 7101
    }
}
