/*
 * Holds an approval verdict with its checks and joins them into one summary line.
 */
package com.ralvevan.app.core

data class Decision(
    val approved: Boolean,
    val checks: List<Check>,
    val note: String = "",
) {
    /**
     * Marks each check ✓ or ✗ and adds a non-blank note last, giving for example "A ✓; B ✗; note".
     */
    fun summary(): String = checks.map { "${it.text}${if (it.ok) " ✓" else " ✗"}" }.toMutableList().apply {
        if (note.isNotBlank()) add(note)
    }.joinToString("; ")
}
