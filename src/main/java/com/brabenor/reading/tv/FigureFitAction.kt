package com.brabenor.reading.tv

import android.widget.TextView

private class FigureFitAction(
    private val image: FigureViewport,
    private val zoomHint: TextView,
) : () -> Boolean {
    /**
     * Returns the result of fit unchanged to the caller.
     */
    override fun invoke() = fit(image, zoomHint)
}
