package com.ralvevan.app.core

/**
 * Leitura da tela de ofertas pelo OCR: separa as linhas em cartões, um por linha de tarifa
 * ([OfferParser.FARE_ONLY]), lê cada cartão com [OfferParser.parseCard] e dá o ponto de toque do
 * texto de aceitar do cartão, quando houver.
 */
object ScreenReader {
    fun read(app: RideApp, ocrLines: List<OcrLine>): List<ScreenOffer> {
        val lines = ocrLines.sortedWith(compareBy({ it.top }, { it.left }))
        val fares = lines.indices.filter { OfferParser.FARE_ONLY.matches(lines[it].text.trim()) }
        return fares.mapIndexedNotNull { n, start ->
            // O cartão vai da sua tarifa até a tarifa do próximo; o que vem antes da primeira é dela.
            val card = lines.subList(if (n == 0) 0 else start, fares.getOrNull(n + 1) ?: lines.size)
            val texts = card.map { it.text }
            val offer = OfferParser.parseCard(app, texts) ?: return@mapIndexedNotNull null
            val accept = card.firstOrNull { OfferParser.isAcceptText(it.text) }
            ScreenOffer(offer, accept?.cx, accept?.cy, texts)
        }
    }
}
