/*
 * Double callback that stores each value it receives into the shared DoubleRef.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

private class ValueSetter(
    private val v: Ref.DoubleRef
) : (Double) -> Unit {
    override fun invoke(element: Double) {
        v.element = element
    }
}
