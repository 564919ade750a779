/*
 * Shows a full-screen, muted opening video over a poster image, then removes itself when playback
 * ends or fails, when it is clicked, or after a 1.9-second timer. The poster covers the video
 * until the first frame renders. Listeners and the timer are set on attach and cleared on detach,
 * and dismiss detaches the view before calling onDismiss.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView

internal class StartupOpening(context: Context, private val onDismiss: () -> Unit) : FrameLayout(context) {
    private val video = VideoView(context); private val poster = ImageView(context)
    /**
     * Posted on attach so the opening closes even if the video never completes, and removed again
     * on detach.
     */
    private val failSafe = Runnable { dismiss() }

    init {
        setBackgroundColor(Color.rgb(246, 241, 238)); importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS; setOnClickListener { dismiss() }
        video.isFocusable = false; video.isFocusableInTouchMode = false; addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        poster.scaleType = ImageView.ScaleType.FIT_CENTER; poster.setImageResource(R.drawable.wy_opening_poster)
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        video.setOnPreparedListener { it.setVolume(0f, 0f) }
        // Returning false leaves the info event unhandled, and the poster hides only once video
        // frames actually render.
        video.setOnInfoListener { _, what, _ -> if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) poster.visibility = GONE; false }
        // Returning true marks the error as handled, so the completion listener is not also
        // invoked for it.
        video.setOnCompletionListener { dismiss() }; video.setOnErrorListener { _, _, _ -> dismiss(); true }
        postDelayed(failSafe, 1900)
        runCatching { video.setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.wy_opening}")); video.start() }.onFailure { dismiss() }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(failSafe); video.setOnPreparedListener(null); video.setOnInfoListener(null); video.setOnCompletionListener(null); video.setOnErrorListener(null); video.stopPlayback()
        super.onDetachedFromWindow()
    }

    /**
     * Returns early once detached, so onDismiss runs once even if the timer, a click and
     * completion all fire; removeView also triggers onDetachedFromWindow, which stops playback.
     */
    fun dismiss() { val parent = parent as? ViewGroup ?: return; parent.removeView(this); onDismiss() }
}
