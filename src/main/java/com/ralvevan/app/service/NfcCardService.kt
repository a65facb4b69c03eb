package com.ralvevan.app.service

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Cartão do cliente por NFC: emula uma etiqueta NFC Forum tipo 4 com um registro NDEF de URI
 * ([url]), para o celular do cliente abrir o link do cartão. O CartaoActivity liga o serviço e
 * põe o link só enquanto está aberto.
 */
class NfcCardService : HostApduService() {

    private var file: ByteArray? = null   // arquivo selecionado (CC ou NDEF)

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        if (apdu.size < 4) return UNKNOWN
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        return when {
            // SELECT da aplicação NDEF (por nome) ou de um arquivo (por id)
            ins == 0xA4 && p1 == 0x04 -> if (apdu.size >= 12 && apdu.copyOfRange(5, 12).contentEquals(AID)) { file = null; OK } else NOT_FOUND
            ins == 0xA4 && apdu.size >= 7 -> {
                val id = ((apdu[5].toInt() and 0xFF) shl 8) or (apdu[6].toInt() and 0xFF)
                file = when (id) { 0xE103 -> CC; 0xE104 -> ndef(url); else -> null }
                if (file != null) OK else NOT_FOUND
            }
            // READ BINARY: deslocamento em P1-P2, tamanho em Le
            ins == 0xB0 -> {
                val f = file ?: return NOT_FOUND
                val off = (p1 shl 8) or (apdu[3].toInt() and 0xFF)
                val le = if (apdu.size > 4) (apdu[4].toInt() and 0xFF).let { if (it == 0) 256 else it } else 256
                if (off > f.size) WRONG_OFFSET else f.copyOfRange(off, minOf(f.size, off + le)) + OK
            }
            else -> UNKNOWN
        }
    }

    override fun onDeactivated(reason: Int) { file = null }

    companion object {
        /** Link servido pela etiqueta; vazio quando o cartão não está aberto. */
        @Volatile var url: String = ""

        private val AID = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val WRONG_OFFSET = byteArrayOf(0x6B, 0x00)
        private val UNKNOWN = byteArrayOf(0x6D, 0x00)

        // Capability container: versão 2.0, MLe 0x3B, MLc 0x34, arquivo NDEF E104 de até 2 KB, só leitura.
        private val CC = byteArrayOf(0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06,
            0xE1.toByte(), 0x04, 0x08, 0x00, 0x00, 0xFF.toByte())

        /** Arquivo NDEF: tamanho (2 bytes) + uma mensagem com um registro URI. */
        private fun ndef(link: String): ByteArray {
            val (code, rest) = when {
                link.startsWith("https://") -> 0x04 to link.removePrefix("https://")
                link.startsWith("http://") -> 0x03 to link.removePrefix("http://")
                else -> 0x00 to link
            }
            val payload = byteArrayOf(code.toByte()) + rest.toByteArray(Charsets.UTF_8)
            val n = payload.size
            // Registro curto (SR) até 255 bytes; acima disso, o tamanho vai em 4 bytes.
            val head = if (n < 256) byteArrayOf(0xD1.toByte(), 0x01, n.toByte())
                else byteArrayOf(0xC1.toByte(), 0x01, (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
            val msg = head + byteArrayOf('U'.code.toByte()) + payload
            return byteArrayOf((msg.size ushr 8).toByte(), msg.size.toByte()) + msg
        }
    }
}
