/*
 * Maps language codes and section keys to display text: language names and flags, section labels
 * resolved through Copy, and per-locale rail titles that fall back to the section label.
 */
package com.brabenor.reading.tv

/**
 * linkedMapOf keeps insertion order, so iterating lists the languages in exactly this order.
 */
internal val languages = linkedMapOf("zh" to "简体中文", "en" to "English", "ja" to "日本語", "ko" to "한국어", "th" to "ไทย", "vi" to "Tiếng Việt", "id" to "Bahasa Indonesia")

internal val languageFlags = mapOf("zh" to "🇨🇳", "en" to "🇬🇧", "ja" to "🇯🇵", "ko" to "🇰🇷", "th" to "🇹🇭", "vi" to "🇻🇳", "id" to "🇮🇩")

/**
 * Both "skill" and "skills" map to SKILLS, and any unknown key becomes ALL.
 */
internal fun sectionLabel(section: String): Copy = when (section) {
    "journal" -> Copy.JOURNAL; "blog" -> Copy.BLOG; "books" -> Copy.BOOKS; "reading" -> Copy.READING; "papers" -> Copy.PAPERS; "skill" -> Copy.SKILLS; "saved" -> Copy.SAVED; "discover" -> Copy.DISCOVER; "explore" -> Copy.EXPLORE; "skills" -> Copy.SKILLS; "meditation" -> Copy.MEDITATION; "research" -> Copy.RESEARCH; "ai" -> Copy.AI; else -> Copy.ALL
}

/**
 * Example: ("journal", "ja") uses the override, while ("journal", "en") has no entry and falls
 * back to sectionLabel("journal").text("en").
 */
internal fun railLabel(section: String, locale: String): String = mapOf(
    "journal" to mapOf("ja" to "研究", "th" to "คลังคิด", "id" to "Kajian"),
    "blog" to mapOf("ja" to "更新", "id" to "Kabar"), "meditation" to mapOf("ja" to "内省", "ko" to "성찰", "th" to "ข้อคิด", "vi" to "Suy ngẫm"),
    "discover" to mapOf("ja" to "発見"),
)[section]?.get(locale) ?: sectionLabel(section).text(locale)

/**
 * True only for blog entries whose category, up to the first " · ", equals the READING label in
 * the entry's own locale.
 */
internal fun Entry.isReadingNote(): Boolean = section == "blog" && category.substringBefore(" · ") == Copy.READING.text(locale)
