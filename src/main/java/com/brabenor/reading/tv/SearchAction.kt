/*
 * Wraps MainActivity.search as a no-argument callback that returns nothing.
 */
package com.brabenor.reading.tv

internal class SearchAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.search()
}
