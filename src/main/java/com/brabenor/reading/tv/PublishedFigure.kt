/*
 * Pairs a figure's original published file with its preview file.
 */
package com.brabenor.reading.tv

data class PublishedFigure(val original: PublishedFile, val preview: PublishedFile)
