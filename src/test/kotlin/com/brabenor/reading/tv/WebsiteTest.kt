/*
 * Drives the app through its screens with the helpers from Screens.kt and checks what it fetches
 * over the network: an update offer, a skill manual PDF paged through, a figure's preview and full
 * image, and the media loader's refusals. Each test starts with started(), which waits for the
 * first shelf. It then waits with settle for text or bitmaps that arrive later, instead of
 * asserting at once. A screen that the app starts is read from the shadow's next started intent
 * and built with follow.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs with the website stand-in that stubs/website/with-website serves on this machine. */
@RunWith(RobolectricTestRunner::class)
class WebsiteTest {
    private val zh = "zh"

    /**
     * Robolectric only records an activity that another one starts and does not launch it, so this
     * builds and resumes it from that recorded intent.
     */
    private fun <T : Activity> follow(intent: Intent, type: Class<T>): T = Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun startOffersTheNewerReleaseFromTheWebsite() {
        val activity = started()
        // The update notice can show after started() returns, so the test waits for it.
        settle { activity.shows(Copy.UPDATE_AVAILABLE.text(zh)) }
        // The version line is a format string filled with the two versions in this order.
        assertTrue(activity.shows(Copy.UPDATE_VERSION.text(zh).format("1.2.0", "1.3.0")))
        activity.click(Copy.UPDATE_DOWNLOAD.text(zh))
        // Download does not stay in the app: it starts an ACTION_VIEW intent whose data is
        // TvUpdate's download page for the language.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(TvUpdate.downloadPage(zh), it.dataString)
        }
        activity.click(Copy.UPDATE_LATER.text(zh))
        assertFalse(activity.shows(Copy.UPDATE_AVAILABLE.text(zh)))
    }

    @Test
    fun aSkillManualFromTheSkillsPagePagesThroughThePdf() {
        val activity = started()
        activity.click(railLabel("ai", zh))
        activity.click(Copy.SKILLS_ONLINE.text(zh))
        val skills = follow(shadowOf(activity).nextStartedActivity, DashboardActivity::class.java)
        val web = skills.window.decorView.views().filterIsInstance<WebView>().single()
        val link = request("https://reading.example/skills/manuals/agent-basics.pdf")
        // A true return means the WebView does not load the PDF itself; the dashboard starts the
        // manual screen that is taken next.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        val manual = follow(shadowOf(skills).nextStartedActivity, SkillManualActivity::class.java)
        settle { manual.shows("PDF  1 / 3") }
        // On the first page Previous is disabled, and Next followed by Previous comes back to page
        // 1 of 3.
        assertFalse(manual.find(Copy.PDF_PREVIOUS.text(zh)).isEnabled)
        manual.click(Copy.PDF_NEXT.text(zh))
        settle { manual.shows("PDF  2 / 3") }
        manual.click(Copy.PDF_PREVIOUS.text(zh))
        settle { manual.shows("PDF  1 / 3") }
    }

    @Test
    fun aPublishedFigureArrivesAsPreviewThenRenderedOriginal() {
        val activity = started()
        activity.click(railLabel("research", zh))
        activity.openItem("利益相关者资本")
        // In the text, the published preview.
        settle { activity.root().views().any { it is ImageView && (it.drawable as? BitmapDrawable)?.bitmap?.width == 400 } }
        activity.click(Copy.FIGURES.text(zh))
        activity.click(Copy.NEXT_FIGURE.text(zh))
        val image = activity.root().views().filterIsInstance<FigureViewport>().single()
        // In the viewer, the original rendered 2400 pixels wide.
        settle { (image.drawable as? BitmapDrawable)?.bitmap?.width == 2400 }
        assertFalse(activity.shows(Copy.FIGURE_MISSING.text(zh)))
    }

    @Test
    fun mediaRefusesAWrongDigestAndARedirect() {
        val media = ReaderMedia(RuntimeEnvironment.getApplication())
        // The record carries the file's address, SHA-256 digest, size and type, and open gives a
        // result only when the download matches it.
        val preview = PublishedFile("https://reader.example/media/figures/capital-flow.jpg", "97ea5b37ffe74ffbb8a151b9f22b72c93228cb658d8952ab036ad5154a67bff6", 2584, "image/jpeg")
        // The folder's address without its slash answers with a redirect, which is not followed.
        assertNull(media.open(preview.copy(url = "https://reader.example/media/figures")))
        // A digest that differs from the file's makes open return null.
        assertNull(media.open(preview.copy(sha256 = "0".repeat(64))))
        // The unchanged record opens, and the result's size is the 2584 that the record declares.
        assertEquals(2584, media.open(preview)?.size)
    }
}
