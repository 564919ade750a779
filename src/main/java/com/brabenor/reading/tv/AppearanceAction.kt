package com.brabenor.reading.tv

/**
 * Wraps the activity's appearance change as a no-argument callback.
 */
private class AppearanceAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.changeAppearance()
}
