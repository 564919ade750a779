/*
 * Scales the drawable so the view is filled by a band about 37% of the image's height, starting
 * slightly below the image's top and centred horizontally.
 */
package com.brabenor.reading.tv

import android.graphics.Matrix
import android.widget.ImageView
import kotlin.math.max

/** Covers the view with a band of the image: centered width plus a slight upward offset. */
internal class PortraitImageView(activity: MainActivity) : ImageView(activity) {
    override fun onSizeChanged(width: Int, height: Int, previousWidth: Int, previousHeight: Int) {
        super.onSizeChanged(width, height, previousWidth, previousHeight)
        val image = drawable ?: return
        val displayedHeight = image.intrinsicHeight * 0.37f
        val verticalOffset = image.intrinsicHeight * 0.024f
        // The larger factor wins so both sides are covered: a 1000x2000 image in a 500x300 view
        // gives max(0.5, 300/740≈0.41) = 0.5, shifted up by 24.
        val scale = max(width.toFloat() / image.intrinsicWidth, height / displayedHeight)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - image.intrinsicWidth * scale) / 2f, -verticalOffset * scale)
        }
    }
}
