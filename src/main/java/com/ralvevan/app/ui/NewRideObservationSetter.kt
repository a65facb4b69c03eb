/*
 * String callback that writes each received value into the shared ObjectRef's element.
 */
package com.ralvevan.app.ui

import kotlin.jvm.internal.Ref

private class NewRideObservationSetter(
    private val obs: Ref.ObjectRef<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        obs.element = it
    }
}
