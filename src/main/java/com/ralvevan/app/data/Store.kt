/*
 * Keeps the app's single Config as one JSON string in the private "ralvevan" shared preferences,
 * with an in-memory copy that config returns until reload clears it or save replaces it. Ride
 * decisions are appended as JSON lines to historico.jsonl in the files directory, trimmed to the
 * newest 3000, and read back newest first as Entry values or summary rows. Accepting a ride with a
 * positive total distance also adds to the car's oil counter through save, so writing history can
 * change the config. toJson and fromJson mirror each other key by key, and a key missing on load
 * falls back to the defaults of Config, Car, AppProfile or FilterSet.
 */
package com.ralvevan.app.data

import android.content.Context
import com.ralvevan.app.core.AppProfile
import com.ralvevan.app.core.Car
import com.ralvevan.app.core.CarKind
import com.ralvevan.app.core.Config
import com.ralvevan.app.core.Decision
import com.ralvevan.app.core.FilterSet
import com.ralvevan.app.core.Mode
import com.ralvevan.app.core.Offer
import com.ralvevan.app.core.RideApp
import org.json.JSONObject
import java.io.File

object Store {

    @Volatile private var cached: Config? = null

    fun config(ctx: Context): Config {
        cached?.let { return it }
        val sp = ctx.getSharedPreferences("ralvevan", Context.MODE_PRIVATE)
        val raw = sp.getString("config", null)
        // A stored string that is not valid JSON, or that makes fromJson throw, yields null here,
        // so corrupt storage quietly becomes a default Config instead of an exception.
        val cfg = if (raw != null) runCatching { fromJson(JSONObject(raw)) }.getOrNull() else null
        cached = cfg ?: Config()
        return cached!!
    }

    /**
     * Only drops the memory copy; preferences are untouched, so the next config call re-parses
     * whatever was last saved.
     */
    fun reload() { cached = null }

    // "Ficar online / parar" — liga o leitor, a voz e o refresh do 99; só o OWNER liga também
    // o AUTO-ACEITE (os demais mantêm o valor atual). Parar só desliga o leitor.
    fun setOnline(ctx: Context, on: Boolean): Config {
        val old = config(ctx)
        val role = com.ralvevan.app.license.License.state(ctx).role
        val cfg = if (!on) old.copy(serviceOn = false) else old.copy(
            serviceOn = true,
            autoAccept = if (role == com.ralvevan.app.license.License.Role.OWNER) true else old.autoAccept,
            voice = true,
            refresh99 = true
        )
        // The new Config is saved and also returned, so the caller can act on it without another
        // config call.
        save(ctx, cfg)
        return cfg
    }

    fun save(ctx: Context, cfg: Config) {
        // The cache is set before the asynchronous apply writes to disk, so config in this process
        // sees the new value at once even if the write has not finished.
        cached = cfg
        ctx.getSharedPreferences("ralvevan", Context.MODE_PRIVATE)
            .edit().putString("config", toJson(cfg).toString()).apply()
    }

    // ---------- histórico de corridas ----------
    data class Entry(
        val time: Long, val app: String, val fare: Double,
        val totalKm: Double?, val perKm: Double?,
        val pickupKm: Double?, val tripKm: Double?, val tripDerived: Boolean,
        val approved: Boolean, val reason: String, val action: String,
        val img: String?       // nome do screenshot (se houve)
    )

    /**
     * Synchronized on Store together with history and clearHistory, so the read-modify-write of
     * the history file cannot interleave between threads.
     */
    @Synchronized
    fun addHistory(ctx: Context, offer: Offer, d: Decision, action: String, img: String? = null) {
        /**
         * Null distances are stored as JSONObject.NULL, so the key exists and history reads it
         * back as null through optDoubleOrNull.
         */
        val line = JSONObject()
            .put("t", System.currentTimeMillis())
            .put("app", offer.app.label)
            .put("fare", offer.fare)
            .put("km", offer.totalKm ?: JSONObject.NULL)
            .put("perKm", offer.perKm ?: JSONObject.NULL)
            .put("emb", offer.pickupKm ?: JSONObject.NULL)
            .put("viag", offer.tripKm ?: JSONObject.NULL)
            .put("calc", offer.tripDerived)
            .put("ok", d.approved)
            .put("why", d.summary())
            .put("acao", action)
            .put("img", img ?: JSONObject.NULL)
        val f = File(ctx.filesDir, "historico.jsonl")
        /**
         * The whole file is read and rewritten on every call; for example, 3000 lines on disk plus
         * the new one gives 3001, and takeLast drops the oldest to leave 3000.
         */
        val all = (if (f.exists()) f.readLines() else emptyList()) + line.toString()
        f.writeText(all.takeLast(3000).joinToString("\n") + "\n")   // guarda as últimas 3000 corridas

        // troca de óleo: soma os km da corrida aceita ao contador do carro
        if (action.startsWith("ACEITA") && (offer.totalKm ?: 0.0) > 0) {
            // Example: oleoKm 1200.0 and an accepted offer with totalKm 15.5 saves oleoKm 1215.5.
            // Any action text that begins with ACEITA counts as accepted.
            val cfg = config(ctx)
            save(ctx, cfg.copy(car = cfg.car.copy(oleoKm = cfg.car.oleoKm + (offer.totalKm ?: 0.0))))
        }
    }

    /**
     * The last Row field is true for actions starting with ACEITA, the same test that feeds the
     * oil counter. Rows keep history order, newest first.
     */
    fun summaryRows(ctx: Context): List<com.ralvevan.app.core.Summary.Row> =
        history(ctx).map { com.ralvevan.app.core.Summary.Row(it.time, it.app, it.fare, it.totalKm, it.perKm, it.action.startsWith("ACEITA")) }

    @Synchronized
    fun history(ctx: Context): List<Entry> {
        val f = File(ctx.filesDir, "historico.jsonl")
        if (!f.exists()) return emptyList()
        // Each line is parsed on its own. A line that is not valid JSON, or lacks t, app, fare or
        // ok, is dropped by getOrNull instead of failing the whole list.
        return f.readLines().filter { it.isNotBlank() }.mapNotNull {
            runCatching {
                val j = JSONObject(it)
                // For img, both JSON null and an empty string become null.
                Entry(
                    j.getLong("t"), j.getString("app"), j.getDouble("fare"),
                    optDoubleOrNull(j, "km"), optDoubleOrNull(j, "perKm"),
                    optDoubleOrNull(j, "emb"), optDoubleOrNull(j, "viag"),
                    j.optBoolean("calc"), j.getBoolean("ok"),
                    j.optString("why"), j.optString("acao"),
                    if (j.isNull("img")) null else j.optString("img").takeIf { s -> s.isNotEmpty() }
                )
            }.getOrNull()
        }.reversed() // mais recente primeiro
    }

    /**
     * Deleting the file clears only the rides; km already added to the oil counter in Config stay
     * there.
     */
    @Synchronized
    fun clearHistory(ctx: Context) { File(ctx.filesDir, "historico.jsonl").delete() }

    /** Salva o dump da oferta em background (IO). */
    fun saveOfferDumpAsync(ctx: Context, name: String, text: String) {
        // Each call starts its own thread, and runCatching swallows any error from saveDump, so
        // the caller never learns whether the dump was written.
        Thread { runCatching { Shots.saveDump(ctx, name, text) } }.start()
    }

    /** Última captura, guardada em texto. */
    fun saveCapture(ctx: Context, text: String) { File(ctx.filesDir, "captura.txt").writeText(text) }
    /**
     * Returns null when no capture was ever saved; saveCapture overwrites the file, so only the
     * latest text is kept.
     */
    fun capture(ctx: Context): String? = File(ctx.filesDir, "captura.txt").let { if (it.exists()) it.readText() else null }

    /** Lê um double; ausente, nulo ou inválido (NaN) vira null. */
    private fun optDoubleOrNull(j: JSONObject, k: String): Double? {
        // isNull is true both for a missing key and for JSON null, and optDouble gives NaN for a
        // value that is not a number, so all three cases come back as null.
        if (j.isNull(k)) return null
        val v = j.optDouble(k)
        return if (v.isNaN()) null else v
    }

    private fun filterJson(f: FilterSet) = JSONObject()
        .put("minFare", f.minFare).put("minPerKm", f.minPerKm)
        .put("maxPickupKm", f.maxPickupKm).put("minPerHour", f.minPerHour)
        .put("maxTripKm", f.maxTripKm).put("minRating", f.minRating).put("mode", f.mode.name)

    /**
     * A missing object gives FilterSet(), but each missing threshold inside a present object loads
     * as 0.0 rather than the FilterSet default. An unknown mode name falls back to ANY.
     */
    private fun filterFrom(o: JSONObject?): FilterSet {
        if (o == null) return FilterSet()
        return FilterSet(
            minFare = o.optDouble("minFare", 0.0),
            minPerKm = o.optDouble("minPerKm", 0.0),
            maxPickupKm = o.optDouble("maxPickupKm", 0.0),
            minPerHour = o.optDouble("minPerHour", 0.0),
            maxTripKm = o.optDouble("maxTripKm", 0.0),
            minRating = o.optDouble("minRating", 0.0),
            mode = runCatching { Mode.valueOf(o.optString("mode", "ANY")) }.getOrElse { Mode.ANY }
        )
    }

    /**
     * Some keys are shortened on disk (cardOk, cardNo, maint, m1, m2), and fromJson must read the
     * same names; renaming one side loses that setting on the next load.
     */
    private fun toJson(c: Config): JSONObject {
        val apps = JSONObject()
        c.apps.forEach { (app, p) ->
            apps.put(app.name, JSONObject()
                .put("enabled", p.enabled).put("acceptAll", p.acceptAll)
                .put("useCustom", p.useCustom).put("custom", filterJson(p.custom)))
        }
        return JSONObject()
            .put("serviceOn", c.serviceOn).put("autoAccept", c.autoAccept)
            .put("acceptDelayMs", c.acceptDelayMs)
            .put("general", filterJson(c.general)).put("apps", apps)
            .put("showCard", c.showCard).put("cardOk", c.cardSecondsApproved)
            .put("cardNo", c.cardSecondsRejected).put("savePrints", c.savePrints)
            .put("negTarget", c.negTarget)
            .put("showBubble", c.showBubble).put("voice", c.voice)
            .put("refresh99", c.refresh99).put("refresh99Sec", c.refresh99Sec)
            .put("meta", c.meta).put("metaPause", c.metaPause)
            .put("partPerKm", c.partPerKm).put("partMin", c.partMin).put("partUrg", c.partUrg)
            .put("pixKey", c.pixKey).put("pixKeyType", c.pixKeyType)
            .put("pixName", c.pixName).put("pixCity", c.pixCity).put("partRemind", c.partRemind)
            .put("car", JSONObject()
                .put("kind", c.car.kind.name).put("fuelPrice", c.car.fuelPrice)
                .put("kmPerL", c.car.kmPerL).put("kwhPrice", c.car.kwhPrice)
                .put("kmPerKwh", c.car.kmPerKwh).put("parcela", c.car.parcela)
                .put("seguro", c.car.seguro).put("ipvaAno", c.car.ipvaAno)
                .put("internet", c.car.internet).put("maint", c.car.maintPerKm)
                .put("kmMonth", c.car.kmMonth)
                .put("m1", c.car.marginGood).put("m2", c.car.marginGreat)
                .put("oleoCada", c.car.oleoCada).put("oleoKm", c.car.oleoKm))
    }

    private fun fromJson(j: JSONObject): Config {
        val d = Config()
        val apps = j.optJSONObject("apps")
        // Iterates over all RideApp entries rather than the stored keys, so an entry with nothing
        // stored gets AppProfile(), and a stored name that is not an entry is ignored.
        val map = RideApp.entries.associateWith { app ->
            val p = apps?.optJSONObject(app.name)
            if (p == null) AppProfile()
            else AppProfile(p.optBoolean("enabled", true),
                p.optBoolean("acceptAll", false),
                p.optBoolean("useCustom", false),
                filterFrom(p.optJSONObject("custom")))
        }
        // Missing keys take their default from d = Config(), and each car field takes its default
        // from Car(), with an unknown kind name falling back to Car().kind. refresh99Sec is
        // clamped, so a stored 0 loads as 1 and 900 loads as 600.
        return Config(
            serviceOn = j.optBoolean("serviceOn", d.serviceOn),
            autoAccept = j.optBoolean("autoAccept", d.autoAccept),
            acceptDelayMs = j.optLong("acceptDelayMs", d.acceptDelayMs),
            general = j.optJSONObject("general")?.let { filterFrom(it) } ?: d.general,
            apps = map,
            showCard = j.optBoolean("showCard", d.showCard),
            cardSecondsApproved = j.optInt("cardOk", d.cardSecondsApproved),
            cardSecondsRejected = j.optInt("cardNo", d.cardSecondsRejected),
            savePrints = j.optBoolean("savePrints", d.savePrints),
            negTarget = j.optDouble("negTarget", d.negTarget),
            car = j.optJSONObject("car")?.let { c -> Car(
                kind = runCatching { CarKind.valueOf(c.optString("kind")) }.getOrElse { Car().kind },
                fuelPrice = c.optDouble("fuelPrice", Car().fuelPrice),
                kmPerL = c.optDouble("kmPerL", Car().kmPerL),
                kwhPrice = c.optDouble("kwhPrice", Car().kwhPrice),
                kmPerKwh = c.optDouble("kmPerKwh", Car().kmPerKwh),
                parcela = c.optDouble("parcela", Car().parcela),
                seguro = c.optDouble("seguro", Car().seguro),
                ipvaAno = c.optDouble("ipvaAno", Car().ipvaAno),
                internet = c.optDouble("internet", Car().internet),
                maintPerKm = c.optDouble("maint", Car().maintPerKm),
                kmMonth = c.optDouble("kmMonth", Car().kmMonth),
                marginGood = c.optDouble("m1", Car().marginGood),
                marginGreat = c.optDouble("m2", Car().marginGreat),
                oleoCada = c.optDouble("oleoCada", Car().oleoCada),
                oleoKm = c.optDouble("oleoKm", Car().oleoKm)) } ?: d.car,
            showBubble = j.optBoolean("showBubble", d.showBubble),
            voice = j.optBoolean("voice", d.voice),
            refresh99 = j.optBoolean("refresh99", d.refresh99),
            refresh99Sec = j.optInt("refresh99Sec", d.refresh99Sec).coerceIn(1, 600),
            meta = j.optDouble("meta", d.meta),
            metaPause = j.optBoolean("metaPause", d.metaPause),
            partPerKm = j.optDouble("partPerKm", d.partPerKm),
            partMin = j.optDouble("partMin", d.partMin),
            partUrg = j.optDouble("partUrg", d.partUrg),
            pixKey = j.optString("pixKey", d.pixKey), pixKeyType = j.optString("pixKeyType", d.pixKeyType),
            pixName = j.optString("pixName", d.pixName), pixCity = j.optString("pixCity", d.pixCity),
            partRemind = j.optBoolean("partRemind", d.partRemind)
        )
    }
}
