/*
 * Builds Android TV screens in code: it chooses dark or light appearance, converts dp, and creates
 * layouts, labels and focusable buttons. Each button state is drawn by a rounded GradientDrawable
 * from shape in a Palette color. Other helpers handle D-pad key events, chain vertical focus and
 * hide the system bars. connectVertically relies on the ids that control assigns.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * "dark" and "light" force the choice; anything else, including null, follows the system night
 * mode.
 */
internal fun Context.tvAppearanceIsDark(setting: String?): Boolean = when (setting) {
    "dark" -> true
    "light" -> false
    else -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
}

/**
 * Rounded rather than truncated: 3 dp at density 1.5 gives 4.5, which becomes 5 px.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

internal fun Context.panel(horizontal: Boolean = false) = LinearLayout(this).apply {
    orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
}

internal fun Context.label(value: CharSequence, size: Float, color: Int = Palette.ink, bold: Boolean = false) =
    TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

internal fun Context.control(value: String, action: () -> Unit) = Button(this).apply {
    // A generated id is needed so the nextFocus ids set by connectVertically can point at this
    // button.
    id = View.generateViewId()
    text = value
    isAllCaps = false
    isFocusable = true
    minHeight = dp(56)
    // TextView and View each keep their own minimum, so both pairs are set to hold 56 by 64 dp.
    minimumHeight = dp(56)
    minWidth = dp(64)
    minimumWidth = dp(64)
    setPadding(dp(14), dp(4), dp(14), dp(4))
    maxLines = 2
    ellipsize = TextUtils.TruncateAt.END
    gravity = Gravity.CENTER
    textSize = 18f
    setTextColor(
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Palette.disabled, Palette.ink),
        ),
    )
    stateListAnimator = null
    // With the system focus highlight off, the background states below are the only focus cue.
    defaultFocusHighlightEnabled = false
    // The first matching state wins, so order matters: disabled first, then pressed, then
    // focused-and-selected before focused alone, with the empty set last as the default.
    background = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), shape(Palette.surface, Palette.line))
        addState(intArrayOf(android.R.attr.state_pressed), shape(Palette.pressed, Palette.focus, 3))
        addState(
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
            shape(Palette.selected, Palette.focus, 3),
        )
        addState(intArrayOf(android.R.attr.state_focused), shape(Palette.focusSurface, Palette.focus, 3))
        addState(intArrayOf(android.R.attr.state_selected), shape(Palette.selected, Palette.selectionLine, 2))
        addState(intArrayOf(), shape(Palette.surface, Palette.line))
    }
    setOnClickListener { action() }
}

/**
 * stroke is in dp; border defaults to fill, so the edge matches the fill color.
 */
internal fun Context.shape(fill: Int, border: Int = fill, stroke: Int = 1) = GradientDrawable().apply {
    setColor(fill)
    cornerRadius = dp(8).toFloat()
    setStroke(dp(stroke), border)
}

/**
 * Only key-down events reach action, and its result decides whether the event is consumed; key-up
 * events are never consumed.
 */
internal fun View.onDirection(action: (Int) -> Boolean) {
    setOnKeyListener { _, keyCode, event ->
        event.action == KeyEvent.ACTION_DOWN && action(keyCode)
    }
}

/**
 * Links neighbours in list order both ways; the first view's up and the last view's down are left
 * unchanged, and lists shorter than two do nothing.
 */
internal fun connectVertically(views: List<View>) {
    views.zipWithNext { upper, lower ->
        upper.nextFocusDownId = lower.id
        lower.nextFocusUpId = upper.id
    }
}

internal fun Activity.hideSystemBars() {
    // From API 30 the insets controller hides the bars and lets a swipe show them briefly; older
    // versions use the immersive sticky flags for the same effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.decorView.windowInsetsController?.run {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }
}
