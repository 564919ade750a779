/*
 * Holds one published file with its locale, version and page count.
 */
package com.brabenor.reading.tv

data class PublishedAttachment(val kind: String, val file: PublishedFile,
    val editable: Boolean, val locale: String, val version: String,
    val diagramName: String?, val pageCount: Int)
