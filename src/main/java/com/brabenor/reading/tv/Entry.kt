/*
 * Holds one entry's listing fields, all as plain strings, including the date.
 */
package com.brabenor.reading.tv

data class Entry(
    val id: String, val locale: String, val section: String, val title: String,
    val summary: String, val category: String, val date: String, val parent: String, val url: String,
)
