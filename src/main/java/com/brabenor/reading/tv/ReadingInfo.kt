/*
 * Holds a reading's language plus optional original, resources and publication values.
 */
package com.brabenor.reading.tv

data class ReadingInfo(
    val language: String,
    val original: String?,
    val resources: String?,
    val publication: ReaderPublication? = null,
)
