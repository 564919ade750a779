/*
 * Wraps MainActivity.changeAnalytics as a no-argument callback that returns nothing.
 */
package com.brabenor.reading.tv

internal class AnalyticsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.changeAnalytics()
}
