/*
 * Lists the app's screens, each with the name sent in analytics screen-view events.
 */
package com.brabenor.reading.tv

internal enum class TvScreen(val eventName: String) {
    DISCOVER("discover"), RESEARCH("research"), JOURNAL("journal"), PAPERS("papers"), BOOKS("books"), BLOG("blog"), READING("reading"),
    AI("ai"), EXPLORE("explore"), SAVED("saved"), MEDITATION("meditation"), CHAPTERS("chapters"), ARTICLE("article"), FIGURES("figures"),
    SETTINGS("settings"), DASHBOARD("dashboard"), SKILLS("skills"), SEARCH("search");

    companion object {
        /**
         * Returns the screen whose event name equals key, or null when none matches; for example,
         * "books" gives BOOKS.
         */
        fun shelf(key: String) = entries.firstOrNull { it.eventName == key }
    }
}
