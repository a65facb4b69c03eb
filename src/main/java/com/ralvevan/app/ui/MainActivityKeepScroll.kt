/*
 * One-shot pre-draw listener that puts a ScrollView back at a saved vertical offset before its
 * next frame is drawn.
 */
package com.ralvevan.app.ui

import android.view.ViewTreeObserver
import android.widget.ScrollView

class MainActivityKeepScroll internal constructor(
    private val scroll: ScrollView,
    private val keepY: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // It unregisters itself first so that later frames don't keep snapping back to keepY.
        scroll.viewTreeObserver.removeOnPreDrawListener(this)
        scroll.scrollTo(0, keepY)
        return true
    }
}
