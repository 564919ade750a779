/*
 * A plain title and target string pair, compared by value.
 */
package com.brabenor.reading.tv

data class TextLink(val title: String, val target: String)
