/*
 * Wraps MainActivity.changeAppearance as a no-argument callback that returns nothing.
 */
package com.brabenor.reading.tv

internal class AppearanceAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.changeAppearance()
}
