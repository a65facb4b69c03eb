/*
 * TextWatcher that passes the final text to onChange after every edit, ignoring the other two
 * callbacks and turning a null Editable into "".
 */
package com.ralvevan.app.ui

import android.text.Editable
import android.text.TextWatcher

class ParticularesPanelInputWatcher(
    private val onChange: Function1<String, Unit>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) = onChange(s?.toString() ?: "")
}
