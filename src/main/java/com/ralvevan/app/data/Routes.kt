package com.ralvevan.app.data

import com.ralvevan.app.core.RouteMath

/**
 * Roteirização: geolocalização (Geoapify, com o Pelias do HeiGIT como
 * reserva — endereço/bairro → coordenadas) e rota real de carro
 * (OpenRouteService). Sem a chave, cai na estimativa.
 */
object Routes {

    private const val BASE = "https://api.heigit.org"
    private const val GEO = "https://api.geoapify.com/v1/geocode"
    // Foco geográfico da operação (Sinop/MT): viés pra busca e pro autocomplete.
    private const val FOCUS_LAT = -11.8642
    private const val FOCUS_LNG = -55.5094

    private val geoKey get() = ""

    data class Place(val lat: Double, val lng: Double, val label: String)
    data class Route(val km: Double, val min: Int, val exact: Boolean)

    // Chave do HeiGIT (Pelias/OpenRouteService); vazia desativa esses serviços.
    val hasKey get() = "".isNotBlank()


    /** Busca texto livre: primeiro no Geoapify (/v1/geocode/search), aceitando
     *  o 1º resultado se não for vago (cidade/estado/CEP…); senão, tenta o
     *  Pelias do HeiGIT e aceita só resultado de layer preciso. Devolve null
     *  se nada servir ou em erro. */
    fun geocode(text: String): Place? {
        val g = geoapify("search", text, near = null, limit = 1)
            .firstOrNull()
        /**
         * Vague result types are not returned; they go on to the Pelias fallback.
         */
        if (g != null && g.second !in VAGUE) return g.first
        if (!hasKey || text.isBlank()) return null
        return try {
            // Sem cidade/UF no texto, ancora na operação (Sinop/MT).
            val q = if (!text.contains("sinop", ignoreCase = true) &&
                !text.contains(" - MT", ignoreCase = true)) "$text, Sinop, MT" else text
            val o = org.json.JSONObject(get("$BASE/pelias/v1/search?api_key=${enc("")}" +
                "&text=${enc(q)}&boundary.country=BR&focus.point.lat=$FOCUS_LAT&focus.point.lon=$FOCUS_LNG" +
                "&size=1")).getJSONArray("features").optJSONObject(0) ?: return null
            // A single top hit outside the precise layers means no result; no further hits are
            // tried.
            if (o.getJSONObject("properties").optString("layer") !in PRECISE) return null
            val c = o.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
            Place(c.getDouble(1), c.getDouble(0),
                o.getJSONObject("properties").optString("label", text))
        } catch (_: Throwable) { null }
    }

    /** Chamada ao Geoapify (search ou autocomplete) com bias pelo ponto `near`
     *  (ou pelo foco da operação). Tenta primeiro num círculo de 40 km e, se
     *  não achar nada, só no Brasil. Retorna (ponto, result_type) na ordem de
     *  relevância, ou lista vazia (sem chave, texto vazio ou erro). */
    private fun geoapify(path: String, text: String, near: Place?, limit: Int): List<Pair<Place, String>> {
        val key = geoKey
        if (key.isBlank() || text.isBlank()) return emptyList()

        // 1) Círculo de 40 km em torno do ponto de referência. 2) Só o Brasil.
        val lat = near?.lat ?: FOCUS_LAT
        val lng = near?.lng ?: FOCUS_LNG
        val strategies = listOf(
            "circle:$lng,$lat,40000",
            "countrycode:br"
        )

        // Filters run in order. A failure or an empty list moves on to the next one, and the first
        // non-empty result wins.
        for (filter in strategies) try {
            val url =
                "$GEO/$path?" +
                "text=${enc(text)}&lang=pt&limit=$limit" +
                "&filter=${enc(filter)}&bias=${enc("proximity:$lng,$lat")}" +
                "&apiKey=${enc(key)}"
            val features = org.json.JSONObject(get(url)).getJSONArray("features")
            val out = ArrayList<Pair<Place, String>>()
            for (i in 0 until features.length()) {
                val props = features.getJSONObject(i).getJSONObject("properties")
                // Rótulo curto: nome · rua, número · bairro (sem repetir partes).
                val sts = arrayOf(props.optString("street"), props.optString("housenumber"))
                val streetNum = sts.filter { it.isNotBlank() }.joinToString(", ")
                val name = props.optString("name").ifBlank {
                    streetNum.ifBlank { props.optString("formatted", text) }
                }
                val nb = props.optString("suburb").ifBlank { props.optString("district") }
                // The street/number part is dropped when it already is the name, since the name
                // falls back to it. distinct() then removes any other repeated part.
                val distinctParts = arrayOf(name,
                    if (streetNum != name && streetNum.isNotBlank()) streetNum else "", nb)
                    .filter { it.isNotBlank() }
                    .distinct()
                val label = distinctParts.joinToString(" · ")
                val resultType = props.optString("result_type")
                out += Place(props.getDouble("lat"), props.getDouble("lon"), label) to resultType
            }
            if (out.isNotEmpty()) return out
        } catch (_: Throwable) { /* tenta a próxima estratégia */ }
        return emptyList()
    }

    /** Sugestões pra caixa de endereço conforme o motorista digita.
     *  Retorna lista (vazia se sem chave, digitação curta ou erro). */
    fun autocomplete(text: String, near: Place? = null): List<Place> {
        // Fewer than 3 non-blank characters sends no request.
        if (text.trim().length < 3) return emptyList()
        val gapi = geoapify("autocomplete", text, near, limit = 5)
            .map { it.first }
            .distinctBy { it.label }
        if (gapi.isNotEmpty()) return gapi
        // Reserva no Pelias quando o Geoapify não devolve nada.
        if (!hasKey) return emptyList()
        return try {
            val sj = org.json.JSONObject(get("$BASE/pelias/v1/autocomplete?api_key=${enc("")}" +
                "&text=${enc(text)}&boundary.country=BR" +
                "&focus.point.lat=${near?.lat ?: FOCUS_LAT}&focus.point.lon=${near?.lng ?: FOCUS_LNG}" +
                "&size=5"))
            val features = sj.getJSONArray("features")
            (0 until features.length()).map {
                val f = features.getJSONObject(it)
                val c = f.getJSONObject("geometry").getJSONArray("coordinates")
                val p = f.getJSONObject("properties")
                Place(c.getDouble(1), c.getDouble(0),
                    p.optString("name", p.optString("label", text)))
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** Rota de carro entre dois pontos. Nunca lança: sem chave ou com falha
     *  de rede, devolve a estimativa (exact=false). */
    fun route(a: Place, b: Place): Route {
        if (hasKey) {
            try {
                val body = org.json.JSONObject()
                    .put("coordinates", org.json.JSONArray()
                        .put(org.json.JSONArray().put(a.lng).put(a.lat))
                        .put(org.json.JSONArray().put(b.lng).put(b.lat)))
                    .toString()
                val raw = post("$BASE/openrouteservice/v2/directions/driving-car", body)
                val sum = org.json.JSONObject(raw).getJSONArray("routes")
                    .getJSONObject(0).getJSONObject("summary")
                // Distance comes in meters; rounding to 100 m and dividing by 10 gives km with one
                // decimal, e.g. 12345 m → 123 → 12.3 km.
                val km = Math.round(sum.getDouble("distance") / 100.0) / 10.0
                // Duration comes in seconds, rounded to whole minutes with a floor of 1, so a 20 s
                // trip reports 1 min, never 0.
                val min = maxOf(1, Math.round(sum.getDouble("duration") / 60.0).toInt())
                return Route(km, min, exact = true)
            } catch (_: Throwable) { /* cai pra estimativa */ }
        }
        // The estimate is used when there is no key or any step above fails.
        val (km, min) = RouteMath.estimate(a.lat, a.lng, b.lat, b.lng)
        return Route(km, min, exact = false)
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    private fun get(url: String): String {
        val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 10000
        }
        // HttpURLConnection throws on an error status when the body is read. Callers catch it, and
        // the connection is closed either way.
        return try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }

    private fun post(url: String, json: String): String {
        val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 10000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "")
            setRequestProperty("Content-Type", "application/json")
        }
        // The body must be written and closed before the response is read; a failure in either
        // still disconnects.
        return try {
            c.outputStream.use { it.write(json.toByteArray()) }
            c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    // result_type do Geoapify vago demais pra aceitar direto (cai na reserva).
    private val VAGUE = setOf("city", "county", "state", "country", "postcode")

    // Layers do Pelias aceitos como resultado preciso.
    private val PRECISE = setOf("address", "street", "venue", "neighbourhood")
}
