/*
 * Robolectric tests of the reader's figure viewer and of the More panel that hands addresses to a
 * phone. reader stores the interface language in preferences, starts the app, clicks the hub's
 * rail label and opens the named entry, so each test begins inside one entry's reader. Keys go
 * straight to the FigureViewport through dispatchKeyEvent, and back presses Back and then settles,
 * so the next check sees the changed screen. The tests run offline, so figures that are only
 * published have no image, while stored ones load.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.content.ClipboardManager
import android.view.KeyEvent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FiguresAndPhoneTest {
    private fun reader(locale: String, hub: String, title: String): Activity {
        // commit writes at once rather than in the background, so the language is stored before
        // started reads it.
        preferences().edit().putString("language", locale).commit()
        val activity = started(locale)
        activity.click(railLabel(hub, locale))
        activity.openItem(title)
        return activity
    }

    /**
     * Only the ACTION_DOWN event is sent; the result tells whether the viewport consumed the key.
     */
    private fun FigureViewport.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Suppress("DEPRECATION")
    private fun Activity.back() = onBackPressed().also { settle { true } }

    /**
     * single fails when the screen has no FigureViewport or more than one, which is how the tests
     * tell whether the viewer is open.
     */
    private fun Activity.viewport() = root().views().filterIsInstance<FigureViewport>().single()

    @Test
    fun figuresZoomPanFitAndClose() {
        val activity = reader("zh", "research", "利益相关者资本")
        activity.click(Copy.FIGURES.text("zh"))
        // The image arrives after the click, so the test waits for a drawable before it checks
        // focus.
        settle { activity.viewport().drawable != null }
        val image = activity.viewport()
        // The viewport takes the focus when it opens, so the remote's keys reach it.
        assertTrue(image.isFocused)
        assertTrue(activity.shows(Copy.ZOOM_HINT.text("zh")))
        // Previous is disabled on the first figure.
        assertFalse(activity.find(Copy.PREV_FIGURE.text("zh")).isEnabled)
        // Unzoomed, an arrow has nothing to pan and is not consumed.
        assertFalse(image.key(KeyEvent.KEYCODE_DPAD_RIGHT))
        // Centre is consumed and zooms in.
        assertTrue(image.key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(image.zoomed)
        assertTrue(image.key(KeyEvent.KEYCODE_DPAD_RIGHT))
        // Right is pressed until the pan reaches its edge and the key stops being consumed; the
        // viewer must stay zoomed after that.
        while (image.key(KeyEvent.KEYCODE_DPAD_RIGHT)) Unit
        assertTrue(image.zoomed)
        // Back fits a zoomed figure; a second Back closes the viewer.
        activity.back()
        assertFalse(image.zoomed)
        assertTrue(activity.shows(Copy.ZOOM_HINT.text("zh")))
        activity.back()
        assertTrue(activity.root().views().none { it is FigureViewport })
        assertTrue(activity.shows(Copy.READ_HINT.text("zh")))
    }

    @Test
    fun aPublishedFigureWithNoImageShowsItIsMissingAndGoesToThePhone() {
        val activity = reader("zh", "research", "利益相关者资本")
        activity.click(Copy.FIGURES.text("zh"))
        // The second figure is the published one, whose image cannot arrive offline.
        activity.click(Copy.NEXT_FIGURE.text("zh"))
        // Offline, neither the preview nor the original arrives.
        settle { activity.shows(Copy.FIGURE_MISSING.text("zh")) && activity.find(Copy.FIGURE_MISSING.text("zh")).parent.parent != null }
        // The figure's caption still shows beside the missing notice.
        assertTrue(activity.shows("资本流向"))
        activity.click(Copy.PHONE_FIGURE.text("zh"))
        // The phone option for a figure shows that figure's original address.
        assertTrue(activity.shows("https://reader.example/media/figures/capital-flow.svg"))
    }

    @Test
    fun anEntryWithNoFiguresHasNoFigureViewer() {
        val activity = reader("zh", "blog", "春天的旅途")
        // An entry with no figures gets no Figures button.
        assertFalse(activity.shows(Copy.FIGURES.text("zh")))
    }

    @Test
    fun moreHandsTheArticleToThePhone() {
        val activity = reader("en", "research", "Stakeholder capital")
        // Clicking the paragraph that begins 'This article' marks that block, so the address
        // handed to the phone below ends in the block's anchor.
        activity.root().views().first { it.isShown && it.isFocusable && it is android.widget.TextView && it.text.startsWith("This article") }.performClick()
        activity.click(Copy.MORE.text("en"))
        activity.click(Copy.OPEN_ON_PHONE.text("en"))
        assertTrue(activity.shows(Copy.PHONE_SCAN.text("en")))
        assertTrue(activity.shows("https://reader.example/en/journal/stakeholder-capital/#method"))
        // The last ImageView on screen must have a drawable, so the address is shown as an image
        // to scan and not only as text.
        assertNotNull((activity.root().views().last { it is ImageView && it.isShown } as ImageView).drawable)
        activity.back()
        activity.click(Copy.COPY_LINK.text("en"))
        assertTrue(activity.shows(Copy.LINK_COPIED.text("en")))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied link is the entry's address without the anchor that Open on phone adds.
        assertEquals("https://reader.example/en/journal/stakeholder-capital/", clipboard!!.primaryClip!!.getItemAt(0).text)
        activity.click(Copy.ORIGINAL.text("en"))
        assertTrue(activity.shows("https://reader.example/en/journal/stakeholder-capital/original/"))
        activity.back()
        activity.click(Copy.PHONE_RESOURCES.text("en"))
        assertTrue(activity.shows("https://reader.example/en/journal/stakeholder-capital/resources/"))
        activity.back()
        // One group a locale and version.
        assertTrue(activity.shows("English · V1.2") && activity.shows("简体中文 · V1.2"))
        activity.click(Copy.PHONE_MARKDOWN.text("en"))
        assertTrue(activity.shows("https://reader.example/media/attachments/stakeholder-capital-en.md"))
        activity.back()
        // A drawio button's label joins the kind's text, the diagram name and the page count with
        // ' · '.
        activity.click("${Copy.PHONE_DRAWIO.text("en")} · Capital flow · 3 pages")
        assertTrue(activity.shows("https://reader.example/media/attachments/capital-flow.drawio"))
        activity.back()
        // The first Back closes the address screen and the second closes More, which returns to
        // the reader and its hint.
        activity.back()
        assertFalse(activity.shows(Copy.COPY_LINK.text("en")))
        assertTrue(activity.shows(Copy.READ_HINT.text("en")))
    }

    @Test
    fun anEntryWithNoOriginalResourcesOrPublicationOffersOnlyItsOwnAddress() {
        val activity = reader("en", "research", "A governance model")
        activity.click(Copy.MORE.text("en"))
        assertTrue(activity.shows(Copy.OPEN_ON_PHONE.text("en")))
        // Each of these options is left out when the entry has no source for it.
        listOf(Copy.ORIGINAL, Copy.PHONE_RESOURCES, Copy.PHONE_MARKDOWN).forEach { assertFalse(activity.shows(it.text("en"))) }
        activity.click(Copy.OPEN_ON_PHONE.text("en"))
        // Open on phone still offers the entry's own address.
        assertTrue(activity.shows("https://reader.example/en/papers/governance-model/"))
    }
}
