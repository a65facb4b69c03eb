/*
 * Joins a pair's label and amount as "label R$ amount", with the amount formatted by Num.money.
 */
package com.ralvevan.app.ui

import com.ralvevan.app.core.Num

internal object MainActivityMetaCardPair : (Pair<String, Double>) -> CharSequence {
    override fun invoke(it: Pair<String, Double>): CharSequence {
        return it.first + " R$ " + Num.money(it.second)
    }
}
