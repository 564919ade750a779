/*
 * Wraps MainActivity.changeLanguage as a no-argument callback that returns nothing.
 */
package com.brabenor.reading.tv

internal class LanguageAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.changeLanguage()
}
