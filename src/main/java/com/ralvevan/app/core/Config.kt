/*
 * Immutable settings record where every field has a default, so Config() alone gives a full setup:
 * a general FilterSet, one AppProfile for each RideApp entry, card timings, a counter-offer
 * target, reserve amounts and PIX details. All fields are vals, so any change needs copy.
 */
package com.ralvevan.app.core

/**
 * Configuração do app.
 */
data class Config(
    val serviceOn: Boolean = true,
    val autoAccept: Boolean = false,
    val acceptDelayMs: Long = 300L,

    val general: FilterSet = FilterSet(
        minRating = 9.5,
        minPerKm = 1.90,
        mode = Mode.ANY,
    ),

    // um perfil padrão para cada app
    val apps: Map<RideApp, AppProfile> = RideApp.entries.associateWith { AppProfile() },

    val showCard: Boolean = true,
    val cardSecondsApproved: Int = 15,
    val cardSecondsRejected: Int = 3,
    val savePrints: Boolean = true,
    val negTarget: Double = 2.10,    // alvo de R$/km da contra-proposta
    val car: Car = Car(),
    val showBubble: Boolean = true,          // bolinha flutuante
    val voice: Boolean = false,              // voz
    val refresh99: Boolean = true,
    val refresh99Sec: Int = 50,
    val meta: Double = 0.0,
    val metaPause: Boolean = false,
    val partPerKm: Double = 2.5,     // R$ por km reservado
    val partMin: Double = 12.0,
    val partUrg: Double = 5.0,
    val pixKey: String = "",         // chave PIX
    val pixKeyType: String = "CELULAR",
    val pixName: String = "",
    val pixCity: String = "Sinop",
    val partRemind: Boolean = true,
) {
    // Returns a fresh default AppProfile when the map has no entry for the app, for example after
    // copy with a partial map. The fallback is not stored in the map.
    fun profile(app: RideApp): AppProfile = apps[app] ?: AppProfile()
}
