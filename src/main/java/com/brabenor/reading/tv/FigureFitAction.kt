package com.brabenor.reading.tv

import android.widget.TextView

internal class FigureFitAction(
    private val image: FigureViewport,
    private val zoomHint: TextView,
) : () -> Boolean {
    /**
     * Returns the result of fit unchanged to the caller.
     */
    override fun invoke() = fit(image, zoomHint)
}

/**
 * Fits the image and gives an unzoomed image its hint back; returns what FigureViewport.fit
 * returned.
 */
internal fun fit(image: FigureViewport, zoomHint: TextView): Boolean {
    val fitted = image.fit()
    if (!image.zoomed) zoomHint.setTextColor(Palette.secondary)
    return fitted
}
