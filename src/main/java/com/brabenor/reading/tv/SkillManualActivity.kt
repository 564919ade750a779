/*
 * Shows a PDF skill manual one page at a time on a TV screen. The activity accepts only a URI that
 * passes isSkillManual. It downloads the file once, on a single background thread, into a cache
 * file through fetchManual, then renders each requested page to a bitmap with PdfRenderer.
 * showPage handles every page change from buttons, remote keys and retry. pdf and temporary are
 * used only by tasks on that worker, and onDestroy queues closePdf there behind any pending
 * render.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.math.min

class SkillManualActivity : Activity() {
    /**
     * With one thread, rendering, the lazy download and closePdf never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var address: Uri
    private lateinit var locale: String
    private lateinit var reader: ScrollView
    private lateinit var picture: ImageView
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var retry: Button
    private lateinit var status: TextView
    private var pdf: PdfRenderer? = null
    private var temporary: File? = null
    /**
     * Stays 0 until the first successful render reports the page count.
     */
    private var pages = 0
    private var current = 0
    /**
     * Set on the UI thread when a render is queued and cleared when its result is posted back;
     * while set, showPage refuses requests.
     */
    private var working = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val requested = intent.data
        // A missing or rejected URI closes the activity before any view or lateinit field is set.
        if (requested == null || !isSkillManual(requested)) {
            finish()
            return
        }
        address = requested
        locale = intent.getStringExtra(DashboardActivity.LOCALE)?.takeIf(languages::containsKey) ?: "zh"
        val root = panel().apply {
            setBackgroundColor(Palette.background)
            setPadding(dp(28), dp(14), dp(28), dp(12))
        }
        val controls = panel(true).apply { gravity = Gravity.CENTER_VERTICAL }
        val back = control(Copy.BACK.text(locale)) { finish() }
        previous = control(Copy.PDF_PREVIOUS.text(locale)) { showPage(current - 1) }
        next = control(Copy.PDF_NEXT.text(locale)) { showPage(current + 1) }
        retry = control(Copy.RETRY.text(locale)) { showPage(current) }
        retry.visibility = View.GONE
        status = label("PDF", 19f, bold = true).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        controls.addView(back)
        controls.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        controls.addView(previous)
        controls.addView(next)
        controls.addView(retry)
        root.addView(controls, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        picture = ImageView(this).apply { adjustViewBounds = true }
        reader = ScrollView(this).apply {
            id = View.generateViewId()
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            addView(picture, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            nextFocusUpId = back.id
            // Left and right on the remote turn the pages while the reader has focus.
            onDirection {
                when (it) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> showPage(current - 1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> showPage(current + 1)
                    else -> false
                }
            }
        }
        listOf(back, previous, next, retry).forEach { it.nextFocusDownId = reader.id }
        root.addView(reader, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ).apply { topMargin = dp(8) })
        setContentView(root)
        updateButtons()
        hideSystemBars()
        back.requestFocus()
        // The first call also triggers the download, because pdf is still null.
        showPage(0)
    }

    private fun showPage(index: Int): Boolean {
        // Rejects overlapping requests and out-of-range indexes; pages.coerceAtLeast(1) admits
        // only index 0 before the count is known, and with 12 pages admits 0 to 11.
        if (working || index < 0 || index >= pages.coerceAtLeast(1)) return false
        working = true
        current = index
        // Focus is read before the request so that focus can return to the reader after a
        // successful render.
        val hadFocus = reader.hasFocus() || retry.hasFocus()
        retry.visibility = View.GONE
        status.text = Copy.PDF_LOADING.text(locale)
        updateButtons()
        // Screen width is clamped to 640..1600 px, so a 1920 px display renders 1600 px wide.
        val availableWidth = resources.displayMetrics.widthPixels.coerceIn(640, 1_600)
        worker.execute {
            val result = runCatching {
                val renderer = pdf ?: openPdf()
                val bitmap = renderer.openPage(index).use { page ->
                    val ratio = page.height.toFloat() / page.width
                    // Width is capped so the rendered page stays at most 3200 pixels tall.
                    val width = min(availableWidth, (3_200 / ratio).toInt()).coerceAtLeast(1)
                    // A page ratio of 1.414 gives width min(1600, 2263) = 1600 and height 2262,
                    // while a ratio of 4 gives 800 by 3200.
                    val height = (width * ratio).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                        // Filling the bitmap white first means any area the page does not paint
                        // shows as paper rather than transparency.
                        eraseColor(Color.WHITE)
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
                // The page count travels with the bitmap so that the UI thread can update pages.
                renderer.pageCount to bitmap
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                working = false
                result.onSuccess { (count, bitmap) ->
                    pages = count
                    val label = "${index + 1} / $count"
                    status.text = "PDF  $label"
                    picture.contentDescription = "PDF  $label"
                    picture.setImageBitmap(bitmap)
                    reader.scrollTo(0, 0)
                    // Focus goes to the reader if it or retry had focus, or on the first page
                    // unless Next is focused.
                    if (hadFocus || (index == 0 && !next.hasFocus())) reader.requestFocus()
                }.onFailure { error ->
                    Log.w("WYSkillManual", "Could not load the Skill manual", error)
                    picture.setImageDrawable(null)
                    status.text = Copy.ERROR.text(locale)
                    retry.visibility = View.VISIBLE
                    // current already holds the failed index, so one press on retry repeats it.
                    retry.requestFocus()
                }
                updateButtons()
            }
        }
        return true
    }

    private fun updateButtons() {
        // While loading, or after a failure, both paging buttons stay disabled.
        val canUseControls = !working && retry.visibility != View.VISIBLE
        previous.isEnabled = canUseControls && current > 0
        next.isEnabled = canUseControls && current + 1 < pages
    }

    private fun openPdf(): PdfRenderer {
        // The file is recorded in temporary before the download so that closePdf can delete it
        // even if fetching fails.
        val file = File.createTempFile("skill-manual-", ".pdf", cacheDir)
        temporary = file
        return try {
            fetchManual(address, file)
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                PdfRenderer(descriptor)
            } catch (error: Exception) {
                descriptor.close()
                throw error
            }.also { pdf = it }
        } catch (error: Exception) {
            // On failure the partial file is deleted and pdf stays null, so the next showPage
            // starts a new download.
            closePdf()
            throw error
        }
    }

    override fun onDestroy() {
        // Queued rather than called directly, so the renderer is not closed while the worker has a
        // page open; shutdown still lets queued tasks run.
        worker.execute(::closePdf)
        worker.shutdown()
        super.onDestroy()
    }

    private fun closePdf() {
        pdf?.close()
        pdf = null
        temporary?.delete()
        temporary = null
    }
}

/**
 * A 24 MiB cap, checked against the declared length and again while copying.
 */
private const val maxManualBytes = 24 * 1_024 * 1_024

/**
 * /skills/manuals/intro-2.v1.pdf matches this pattern, while /skills/manuals/../x.pdf fails
 * because a segment must start with a lowercase letter or digit.
 */
private val manualPath = Regex("""/skills/manuals/[a-z0-9][a-z0-9-]*(?:\.[a-z0-9-]+)*\.pdf""")

/**
 * Encoded forms are compared, so an escape such as %2F stays a literal % and fails the path
 * pattern.
 */
fun isSkillManual(uri: Uri): Boolean =
    uri.scheme == "https" &&
        uri.encodedAuthority == "reading.example" &&
        uri.encodedQuery == null &&
        uri.encodedFragment == null &&
        manualPath.matches(uri.encodedPath.orEmpty())

@Throws(IOException::class)
internal fun fetchManual(address: Uri, file: File) {
    require(isSkillManual(address))
    val connection = URL(address.toString()).openConnection() as HttpsURLConnection
    // A 301 or 302 response is not followed and ends in the non-200 check below.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.setRequestProperty("Accept", "application/pdf")
    try {
        // contentLengthLong is -1 when the length is unknown, which passes this check, so the copy
        // loop enforces the limit.
        if (connection.responseCode != HttpsURLConnection.HTTP_OK ||
            connection.contentLengthLong > maxManualBytes
        ) {
            throw IOException("Manual response is unavailable or exceeds the size limit")
        }
        // Parameters are dropped, so "application/PDF; x=1" becomes "application/pdf".
        val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase()
        if (contentType != "application/pdf" && contentType != "application/octet-stream") {
            throw IOException("Invalid PDF content type")
        }
        connection.inputStream.buffered().use { input ->
            val header = ByteArray(5)
            // readFully throws EOFException, an IOException, if fewer than five bytes arrive.
            DataInputStream(input).readFully(header)
            if (!header.contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
                throw IOException("Invalid PDF header")
            }
            file.outputStream().buffered().use { output ->
                output.write(header)
                val buffer = ByteArray(16_384)
                // The header bytes count toward the limit.
                var copied = header.size
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    copied += read
                    // Checking before each write keeps the file from ever growing past
                    // maxManualBytes.
                    if (copied > maxManualBytes) {
                        throw IOException("Manual exceeds the size limit")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
    } finally {
        // Runs after success and after every failure.
        connection.disconnect()
    }
}
