/*
 * Decodes figure images on the given executor and posts each result back on the activity's UI
 * thread. load tries the image callback's bytes first, then the publication preview opened through
 * ReaderMedia, and decodes a downsampled bitmap, giving null on any failure. loadOriginal renders
 * the publication's original SVG at 2400.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.concurrent.Executor
import kotlin.math.max

internal class FigureLoader(
    private val activity: Activity,
    private val executor: Executor,
    private val image: (String) -> ByteArray?,
) {
    private val media = ReaderMedia(activity.applicationContext)

    fun loadOriginal(figure: Block.Figure, result: (Drawable?) -> Unit) {
        // With no original, the callback is never invoked.
        val source = figure.publication?.original ?: return
        executor.execute {
            val svg = media.open(source)
            val bitmap = svg?.let { renderPublishedSvg(it, 2400) }
            val drawable = bitmap?.let { BitmapDrawable(activity.resources, it) }
            activity.runOnUiThread { result(drawable) }
        }
    }

    fun load(figure: Block.Figure, result: (Drawable?) -> Unit) {
        executor.execute {
            val drawable = runCatching {
                val bytes = image(figure.id) ?: figure.publication?.preview?.let(media::open)
                    ?: return@runCatching null
                // This pass reads only the dimensions, so the sample size is chosen before any
                // pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val options = BitmapFactory.Options()
                // Halve the decoded size until the longer side fits within 1920 pixels.
                var sample = 1
                // For example, with a 5000x3000 image, 5000 and 2500 exceed 1920 but 1250 does
                // not, so the sample is 4.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 1_920) sample *= 2
                options.inSampleSize = sample
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    ?.let { BitmapDrawable(activity.resources, it) }
            }.getOrNull()
            activity.runOnUiThread { result(drawable) }
        }
    }
}
