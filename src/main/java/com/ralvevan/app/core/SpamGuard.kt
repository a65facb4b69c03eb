package com.ralvevan.app.core

/**
 * SpamGuard
 *
 * Este "porteiro" com 2 freios decide se uma resposta automática pode
 * sair AGORA. Não toca Android.
 *
 *  1) mesmo telefone: não repete a mensagem para o mesmo cliente em X min
 *  2) teto global por minuto: no máximo N respostas em 60 s
 */
class SpamGuard(
    private val samePhoneMs: Long = 10 * 60 * 1000L, // 10 min de "esfriamento" por número
    private val maxPerMinute: Int = 3
) {
    private val lastByPhone = HashMap<String, Long>()
    private val recent = ArrayDeque<Long>()

    /** Só dígitos; tira o 55 do Brasil para casar 5511… com 11…. */
    fun phoneKey(fone: String): String {
        val digits = fone.filter { it.isDigit() }
        // Only numbers with 12 or more digits lose the 55, so a short local number that starts
        // with 55 keeps it.
        return if (digits.length >= 12 && digits.startsWith("55")) digits.substring(2) else digits
    }

    fun allow(fone: String, now: Long): Boolean {
        val key = phoneKey(fone)
        // A repeat inside the cooldown restarts it; a number refused only by the per-minute cap is
        // not stamped, since nothing was sent to it. Numbers with no digits skip this rule.
        val last = lastByPhone[key].takeIf { key.isNotEmpty() }
        if (last != null && now - last < samePhoneMs) { lastByPhone[key] = now; return false }
        while (recent.isNotEmpty() && now - recent.first() >= 60_000) recent.removeFirst()
        if (recent.size >= maxPerMinute) return false
        recent.addLast(now)
        if (key.isNotEmpty()) lastByPhone[key] = now
        if (lastByPhone.size > 500) lastByPhone.entries.removeAll { now - it.value >= samePhoneMs }
        return true
    }
}
