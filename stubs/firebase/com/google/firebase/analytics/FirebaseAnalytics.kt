// Stand-in for Firebase Analytics, which the package registries here do not serve. It holds only
// what TvAnalytics calls and sends nothing off the device: an event is written to android.util.Log
// while collection is on and analytics storage is granted.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    object Event { const val SCREEN_VIEW = "screen_view" }
    object Param { const val SCREEN_NAME = "screen_name" }

    private var collecting = true
    private val consents = mutableMapOf<ConsentType, ConsentStatus>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collecting = enabled }

    fun setConsent(consent: Map<ConsentType, ConsentStatus>) { consents.putAll(consent) }

    fun resetAnalyticsData() { consents.clear() }

    fun logEvent(name: String, params: Bundle?) {
        if (!collecting || consents[ConsentType.ANALYTICS_STORAGE] != ConsentStatus.GRANTED) return
        Log.i(TAG, "$name ${params?.keySet()?.sorted()?.joinToString { "$it=${params.getString(it)}" }.orEmpty()}")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: FirebaseAnalytics().also { instance = it }
    }
}
