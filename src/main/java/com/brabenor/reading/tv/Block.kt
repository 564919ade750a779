/*
 * Models document content as a closed set of blocks: text of one Kind with its anchors and links,
 * or a figure.
 */
package com.brabenor.reading.tv

sealed interface Block {
    enum class Kind { PARAGRAPH, HEADING, QUOTE, TABLE }
    data class Text(
        val value: CharSequence,
        val kind: Kind,
        val anchors: List<String> = emptyList(),
        val webAnchor: String? = null,
        val links: List<TextLink> = emptyList(),
    ) : Block
    /**
     * A figure's id is the key FigureLoader.load passes to its image lookup.
     */
    data class Figure(
        val id: String,
        val caption: String,
        val source: String?,
        val alt: String,
        val anchor: String?,
        val publication: PublishedFigure?,
    ) : Block
}
