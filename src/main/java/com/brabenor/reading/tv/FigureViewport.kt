/*
 * An image view that shows a figure fitted to its bounds and lets callers zoom and pan it. zoom
 * raises magnification and switches to matrix scaling, pan shifts the offsets by a fraction of the
 * view size, and updateImageMatrix turns both into a clamped matrix. fit restores FIT_CENTER.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.min

internal class FigureViewport(context: Context) : ImageView(context) {
    private var magnification = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    init {
        id = View.generateViewId(); isFocusableInTouchMode = true; scaleType = ScaleType.FIT_CENTER
        background = context.shape(Palette.surface)
        foreground = StateListDrawable().apply {
            // Only the focused state draws the accent outline.
            addState(intArrayOf(android.R.attr.state_focused), context.shape(Color.TRANSPARENT, Palette.accent, 2))
        }
    }

    val zoomed: Boolean get() = magnification > 1f

    fun fit(): Boolean {
        if (!zoomed) return false
        magnification = 1f; offsetX = 0f; offsetY = 0f; scaleType = ScaleType.FIT_CENTER
        return true
    }

    fun zoom() {
        if (drawable == null || width <= 0 || height <= 0) return
        // Repeated calls give 1.65, 2.72 and 4.49, then stop at the 4.5 cap.
        magnification = (magnification * 1.65f).coerceAtMost(4.5f)
        scaleType = ScaleType.MATRIX
        updateImageMatrix()
    }

    fun pan(x: Int, y: Int): Boolean {
        val before = offsetX to offsetY
        offsetX -= x * width * 0.13f
        offsetY -= y * height * 0.17f
        updateImageMatrix()
        // Reports whether the image actually moved. At an edge, clamping undoes the shift, so the
        // result is false.
        return abs(before.first - offsetX) > 0.5f || abs(before.second - offsetY) > 0.5f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (zoomed) updateImageMatrix()
    }

    private fun updateImageMatrix() {
        val current = drawable ?: return
        if (current.intrinsicWidth <= 0 || current.intrinsicHeight <= 0) return
        // base is the fitted scale, so magnification 1 matches FIT_CENTER. For example, a
        // 2000x1000 image in a 1000x1000 view has base 0.5.
        val base = min(width.toFloat() / current.intrinsicWidth, height.toFloat() / current.intrinsicHeight)
        val scale = base * magnification
        val scaledWidth = current.intrinsicWidth * scale
        val scaledHeight = current.intrinsicHeight * scale
        // Each offset may move the image at most half its overflow either way. A side that fits
        // gets 0 and stays centered.
        val maximumX = ((scaledWidth - width) / 2).coerceAtLeast(0f)
        val maximumY = ((scaledHeight - height) / 2).coerceAtLeast(0f)
        offsetX = offsetX.coerceIn(-maximumX, maximumX)
        offsetY = offsetY.coerceIn(-maximumY, maximumY)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - scaledWidth) / 2 + offsetX, (height - scaledHeight) / 2 + offsetY)
        }
    }
}
