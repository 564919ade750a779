/*
 * Gates Firebase Analytics on a consent flag kept in private shared preferences, read at
 * construction and applied to Firebase at once. changeConsent saves and applies a new choice, and
 * screen and article log events only while enabled. The ad-related consent types are always sent
 * as denied, and only analytics storage follows the flag.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Keeps analytics off until an explicit local choice is persisted. */
internal class TvAnalytics(context: Context) {
    private val storage = context.getSharedPreferences("wy-tv-privacy", Context.MODE_PRIVATE)
    private val firebase = FirebaseAnalytics.getInstance(context)
    private var lastScreen: TvScreen? = null
    /**
     * Readable from outside but changed only through changeConsent or construction.
     */
    var enabled = false; private set

    init { enabled = storage.getBoolean("usage-analytics", false); configureCollection(enabled) }

    /**
     * Returns whether the choice was saved. On opt-in, a failed commit leaves everything unchanged
     * and returns false. On opt-out, memory and Firebase are switched off first, so collection
     * stops for this session even if the commit fails.
     */
    fun changeConsent(granted: Boolean): Boolean = if (granted) {
        if (!storage.edit().putBoolean("usage-analytics", true).commit()) false
        else { enabled = true; configureCollection(true); true }
    } else {
        // Block and discard collected data before persisting the opt-out.
        enabled = false
        // Clearing this lets the first screen after a later opt-in be logged even if it repeats
        // the last one.
        lastScreen = null
        configureCollection(false)
        firebase.resetAnalyticsData()
        storage.edit().putBoolean("usage-analytics", false).commit()
    }

    private fun configureCollection(granted: Boolean) {
        // Fail closed: collection is disabled before consent changes and enabled only after.
        if (!granted) firebase.setAnalyticsCollectionEnabled(false)
        firebase.setConsent(mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to
                if (granted) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED,
        ))
        if (granted) firebase.setAnalyticsCollectionEnabled(true)
    }

    /**
     * Skips consecutive duplicates: showing DISCOVER twice in a row logs one event until a
     * different screen is shown.
     */
    fun screen(screen: TvScreen) { if (enabled && screen != lastScreen) { lastScreen = screen; firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, screen.eventName) }) } }

    fun article(article: PublicArticle) { if (enabled) firebase.logEvent("article_open", Bundle().apply { putString("content_id", article.id); putString("content_language", article.language) }) }
}
