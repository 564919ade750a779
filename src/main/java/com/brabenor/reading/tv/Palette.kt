/*
 * Supplies the app's colours as opaque ARGB ints, each one picked from a light and a dark RGB
 * value by the shared dark flag. The getters recompute on every read, so changing dark affects
 * every colour fetched afterwards but not colours already applied to views; in light mode, for
 * example, secondary reads as 0xFF626368.
 */
package com.brabenor.reading.tv

/** Semantic colour tokens with a light and a dark variant. */
internal object Palette {
    /**
     * Starts true, so every colour is the dark variant until it is set false.
     */
    var dark = true

    // Picks the variant for the current mode, always fully opaque.
    private fun adaptive(light: Int, nightMode: Int) =
        (if (dark) nightMode else light) or 0xFF000000.toInt()

    val background get() = adaptive(0xF8F8F8, 0x18191A)
    val readingSurface get() = adaptive(0xFFFFFF, 0x1F2022)
    val surface get() = adaptive(0xFFFFFF, 0x252628)
    val panel get() = adaptive(0xFFFFFF, 0x2E2F32)
    val line get() = adaptive(0xE7E7E8, 0x414145)
    val ink get() = adaptive(0x000000, 0xFFFFFF)
    val secondary get() = adaptive(0x626368, 0xAEB0B4)
    val accent get() = adaptive(0x2456AE, 0xA7CBFF)
    val ai get() = adaptive(0x5E55EC, 0x909CF8)
    val reflection get() = adaptive(0x416552, 0xABCAB9)
    val disabled get() = adaptive(0x787878, 0x959697)
    val selected get() = adaptive(0xE9E9E9, 0x343538)
    /**
     * Focus always equals accent in both modes.
     */
    val focus get() = accent
    val focusSurface get() = adaptive(0xE8F3FE, 0x1F2A37)
    val pressed get() = adaptive(0xCFE4FF, 0x2B4664)
    val selectionLine get() = adaptive(0x707176, 0x959697)
}
