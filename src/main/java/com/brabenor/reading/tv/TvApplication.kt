package com.brabenor.reading.tv

import android.app.Application

/** Creates the one TvAnalytics when the app starts; activities reach it through application. */
class TvApplication : Application() {
    internal lateinit var analytics: TvAnalytics; private set

    override fun onCreate() {
        super.onCreate()
        analytics = TvAnalytics(this)
    }
}
