/*
 * Turns an HTML fragment into a flat list of reading blocks, and builds a styled TextView for a
 * text block. readingBlocks parses the fragment with Jsoup and walks the body's children
 * depth-first. The local add helper turns text into Block.Text, and images become Block.Figure.
 * Blocks come out in document order, and an element's images follow its text.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.style.URLSpan
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

fun readingBlocks(html: String, publication: ReaderPublication? = null): List<Block> {
    val output = mutableListOf<Block>()
    // Blank text returns without adding a block. Anchors are the ids of the source and its
    // descendants, plus any non-blank data-legacy-anchor. Only fragment links and hrefs that
    // officialUrl accepts are kept.
    fun add(sequence: CharSequence, kind: Block.Kind, source: Element? = null) {
        val anchors = source?.select("[id]")?.map { it.id() }.orEmpty() +
            listOfNotNull(source?.attr("data-legacy-anchor")?.takeIf { it.isNotBlank() })
        output += if (!sequence.isBlank()) {
            Block.Text(
                sequence.trim(),
                kind,
                anchors,
                source?.takeIf { it.attr("data-web-anchor") == "true" }?.id(),
                source?.select("a[href]").orEmpty().mapNotNull {
                    val href = it.attr("href")
                    if (href.startsWith("#") || officialUrl(href) != null) TextLink(it.text(), href) else null
                },
            )
        } else return
    }
    fun walk(element: Element) {
        when (element.normalName()) {
            "figure" -> {
                // The figcaption is not walked. When the figure has an image, the img branch picks
                // up the caption; otherwise the caption is added as a paragraph.
                element.children().filterNot { it.normalName() == "figcaption" }.forEach(::walk)
                if (element.selectFirst("img") == null) element.selectFirst("figcaption")?.let { add(it.text(), Block.Kind.PARAGRAPH, it) }
            }
            "img" -> {
                val source = element.attr("src").removePrefix("ytf://asset/")
                // The link comes from data-source, or else from the nearest ancestor with an href,
                // and is kept only if officialUrl returns non-null.
                val link = officialUrl(element.attr("data-source")) ?: officialUrl(element.parents().firstOrNull { it.hasAttr("href") }?.attr("href"))
                val alt = element.attr("alt")
                val caption = element.attr("data-caption").takeIf { it.isNotBlank() } ?: element.closest("figure")?.selectFirst("figcaption")?.text()?.takeIf { it.isNotBlank() } ?: alt
                val identifier = element.attr("data-figure-id").takeIf { it.isNotBlank() }
                // Only stored asset hashes or official links become figures.
                if (source.matches(Regex("[a-f0-9]{64}")) || link != null) output += Block.Figure(source, caption, link, alt, identifier, identifier?.let { publication?.figures?.get(it) })
            }
            "table" -> {
                element.selectFirst("caption")?.let { add(it.text(), Block.Kind.PARAGRAPH, it) }
                val rows = element.select("tr").map { row -> row.children().filter { it.normalName() in setOf("th", "td") } }.filter { it.isNotEmpty() }
                val header = rows.firstOrNull()?.takeIf { cells -> cells.all { it.normalName() == "th" } }
                // A header row of all th cells is dropped only when more rows follow. Each later
                // cell is labelled with its header text, so header Name, Age and row Ann, 30 give
                // Name · Ann and Age · 30. A lone header row is kept and printed unlabelled,
                // because header === cells.
                rows.drop(if (header != null && rows.size > 1) 1 else 0).forEach { cells ->
                    val text = cells.mapIndexed { index, cell ->
                        val label = header?.getOrNull(index)?.text().orEmpty()
                        if (label.isEmpty() || header === cells) cell.text() else "$label  ·  ${cell.text()}"
                    }.joinToString("\n")
                    add(text, Block.Kind.TABLE, cells.firstOrNull()?.parent())
                }
                element.select("img").forEach(::walk)
            }
            "p", "li", "dt", "dd", "blockquote", "h2", "h3", "h4", "h5", "h6", "figcaption", "pre" -> {
                val kind = when (element.normalName()) { "h2", "h3", "h4", "h5", "h6", "dt" -> Block.Kind.HEADING; "blockquote" -> Block.Kind.QUOTE; else -> Block.Kind.PARAGRAPH }
                // Images are removed from a clone, so the text has none while the original keeps
                // them for the walk below.
                val textOnly = element.clone().apply { select("img").remove() }
                // Only li uses this prefix. In an ol with start 3, the element child at sibling
                // index 2 gets 5.; any other parent gives a bullet.
                val listPrefix = element.parent()?.takeIf { parent -> parent.normalName() == "ol" }?.let { parent ->
                    "${(parent.attr("start").toIntOrNull() ?: 1) + element.elementSiblingIndex()}. "
                } ?: "• "
                val outerHtml = if (textOnly.normalName() == "li") listPrefix + textOnly.html() else textOnly.outerHtml()
                val label = Html.fromHtml(outerHtml, Html.FROM_HTML_MODE_COMPACT)
                val plain = SpannableString(label)
                // Link spans are stripped because links travel separately as TextLink values.
                plain.getSpans(0, plain.length, URLSpan::class.java).forEach(plain::removeSpan)
                add(plain, kind, element)
                element.select("img").forEach(::walk)
            }
            else -> if (element.childrenSize() == 0) add(element.text(), Block.Kind.PARAGRAPH, element) else element.children().forEach(::walk)
        }
    }
    Jsoup.parseBodyFragment(html).body().children().forEach(::walk)
    return output
}

fun Context.readerText(block: Block.Text, baseSize: Float): TextView = label(
    block.value,
    baseSize + if (block.kind == Block.Kind.HEADING) 3f else 0f,
    bold = block.kind == Block.Kind.HEADING,
).apply {
    setLineSpacing(dp(5).toFloat(), 1.18f)
    // Quotes and tables get a panel background with padding. Headings are 3 larger, bold, and get
    // a 17 dp top margin.
    if (block.kind in setOf(Block.Kind.QUOTE, Block.Kind.TABLE)) {
        background = shape(Palette.panel, Palette.line)
        setPadding(dp(20), dp(14), dp(20), dp(14))
    }
    if (block.kind == Block.Kind.HEADING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        topMargin = dp(if (block.kind == Block.Kind.HEADING) 17 else 0)
        bottomMargin = dp(17)
    }
}
