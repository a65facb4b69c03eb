/*
 * Writes each Int it receives into the caller's shared IntRef box.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

internal class MainActivityParticularPag(private val pag: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(it: Int) {
        pag.element = it
    }
}
