/*
 * Groups published attachments by their locale and version pair, so Kotlin Grouping operations
 * such as eachCount or fold can run over them.
 */
package com.brabenor.reading.tv

import kotlin.collections.Grouping

internal class AttachmentGrouping(private val source: Iterable<PublishedAttachment>) : Grouping<PublishedAttachment, Pair<String, String>> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: PublishedAttachment) = element.locale to element.version
}
