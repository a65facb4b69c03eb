/*
 * Turns one term into a bulleted line by adding a bullet and a space in front.
 */
package com.ralvevan.app.ui

internal object MainActivityShowTerms : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "• $it"
    }
}
