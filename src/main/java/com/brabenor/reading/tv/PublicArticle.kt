/*
 * Derives a shareable article identity from an entry whose reading info has a publication and a
 * language listed in languages, and whose URL is the official address of exactly "/locale" plus a
 * blog or journal path, with no query or fragment.
 */
package com.brabenor.reading.tv

import android.net.Uri

internal data class PublicArticle(val id: String, val language: String) {
    companion object {
        private val route = Regex("/(blog|journal)/([a-z0-9]+(?:-[a-z0-9]+)*)/")
        fun from(entry: Entry, reading: ReadingInfo): PublicArticle? {
            if (reading.publication == null || reading.language !in languages) return null
            val match = route.matchEntire(entry.id) ?: return null
            val canonical = officialUrl(entry.url) ?: return null
            val uri = Uri.parse(canonical)
            if (uri.encodedPath != "/${entry.locale}${entry.id}" ||
                uri.query != null || uri.fragment != null) return null
            val (kind, label) = match.destructured
            // An entry id of /blog/my-post/ gives blog:my-post.
            val id = "$kind:$label"
            return id.takeIf { it.length <= 100 }?.let { PublicArticle(it, reading.language) }
        }
    }
}
