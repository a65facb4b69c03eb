/*
 * Draws the bitmap through one Matrix, m. onSizeChanged resets m to fit and center the image,
 * pinches scale m around the pinch focus, and one-finger drags translate it. onDraw renders with
 * whatever m holds.
 */
package com.ralvevan.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/** Mostra o print inteiro na tela; pinça com dois dedos dá zoom e um dedo arrasta. */
@SuppressLint("ViewConstructor")
class ZoomImage(ctx: Context, private val bmp: Bitmap) : View(ctx) {
    private val m = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            m.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY); invalidate(); return true
        }
    })

    // Começa ajustado à tela e centralizado.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The smaller ratio keeps the whole image visible. For a 1080x1920 view and a 2160x1920
        // bitmap, s is 0.5, which leaves a vertical offset of (1920-960)/2 = 480.
        val s = minOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
        m.setScale(s, s)
        m.postTranslate((w - bmp.width * s) / 2f, (h - bmp.height * s) / 2f)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The detector sees each event first, so isInProgress is current for the pan check.
        scaler.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_MOVE && !scaler.isInProgress && e.pointerCount == 1) {
            m.postTranslate(e.x - lastX, e.y - lastY); invalidate()
        }
        // This also runs on DOWN, so the first move's delta starts at the touch point.
        lastX = e.x; lastY = e.y
        return true
    }

    override fun onDraw(c: Canvas) { c.drawBitmap(bmp, m, paint) }
}
