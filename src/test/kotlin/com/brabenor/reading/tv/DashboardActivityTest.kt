/*
 * Robolectric tests that start DashboardActivity or SkillManualActivity from an intent and check
 * which page address is loaded, which navigations the web client lets through, how page errors
 * show and how Back behaves. start builds the intent from key and value pairs, and web finds the
 * window's one WebView. blocks asks the WebViewClient the shadow holds whether it overrides an
 * address, so true means the WebView does not load it itself. The tests read state only through
 * the shadow, the visible texts and nextStartedActivity, so within a test an error must be raised
 * before Retry is clicked.
 */
package com.brabenor.reading.tv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    /**
     * Extras are put as strings in the given order, and a repeated key keeps its last value
     * because putExtra replaces it. setup runs the activity through create, start and resume, so
     * the first page load has been asked for by the time this returns.
     */
    private fun start(vararg extras: Pair<String, String>): DashboardActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
    }

    /**
     * single fails the test when the window holds no WebView or more than one, so a layout with a
     * second WebView breaks every test here.
     */
    private fun DashboardActivity.web() = window.decorView.views().filterIsInstance<WebView>().single()

    /**
     * A true result means the client took the address away from the WebView, either refusing it or
     * handing it elsewhere; false means the WebView may load it.
     */
    private fun DashboardActivity.blocks(url: String) = shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), request(url))

    @Test
    fun dashboardLoadsItsPageShowsAnErrorPanelAndRetries() {
        val activity = start(DashboardActivity.LOCALE to "en")
        val web = activity.web()
        // With no DESTINATION the dashboard page is loaded, and the LOCALE extra becomes its ui
        // query parameter.
        assertEquals("https://dashboard-site.example/tools/wiser-platform-dashboard/?ui=en", shadowOf(web).lastLoadedUrl)
        assertFalse(activity.blocks("https://dashboard-site.example/tools/wiser-platform-dashboard/index.html"))
        // Only the dashboard path is allowed: another path on the same host is blocked, and so is
        // the same path over plain http.
        assertTrue(activity.blocks("https://dashboard-site.example/other/"))
        assertTrue(activity.blocks("http://dashboard-site.example/tools/wiser-platform-dashboard/"))
        val client = shadowOf(web).webViewClient
        // A failing sub-resource is no error; a failing page is.
        client.onReceivedHttpError(web, request("https://dashboard-site.example/x.js", false), WebResourceResponse("text/plain", "utf-8", 500, "Error", emptyMap(), null))
        assertFalse(activity.window.decorView.texts().contains(Copy.DASHBOARD_ERROR.text("en")))
        // Only this call counts as a page error: it reports the loaded page's own address and
        // leaves out the false flag that marked the script above as a sub-resource.
        client.onReceivedHttpError(web, request(shadowOf(web).lastLoadedUrl), WebResourceResponse("text/plain", "utf-8", 500, "Error", emptyMap(), null))
        assertTrue(activity.window.decorView.texts().contains(Copy.DASHBOARD_ERROR.text("en")))
        // The WebView is hidden, not removed, while the panel shows, which lets Retry make it
        // visible again.
        assertEquals(View.INVISIBLE, web.visibility)
        activity.click(Copy.RETRY.text("en"))
        assertEquals(View.VISIBLE, web.visibility)
        assertFalse(activity.window.decorView.texts().contains(Copy.DASHBOARD_ERROR.text("en")))
        // With no page history to walk, Back finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skillsPageOpensManualsInTheManualReader() {
        val activity = start(DashboardActivity.DESTINATION to "skills", DashboardActivity.LOCALE to "zh")
        assertEquals("https://reading-site.example/zh/skills/", shadowOf(activity.web()).lastLoadedUrl)
        assertFalse(activity.blocks("https://reading-site.example/zh/skills/agents/"))
        // The same page in another locale is blocked, which keeps the WebView on one language.
        assertTrue(activity.blocks("https://reading-site.example/en/skills/"))
        assertTrue(activity.blocks("https://reading.example/skills/manuals/agent-basics.pdf"))
        // Blocking a manual's PDF address is not a refusal: the client starts SkillManualActivity
        // with that address as the intent data, and nextStartedActivity returns it.
        val manual = shadowOf(activity).nextStartedActivity
        assertEquals(SkillManualActivity::class.java.name, manual.component!!.className)
        assertEquals("https://reading.example/skills/manuals/agent-basics.pdf", manual.dataString)
        // Back walks the page's history before it leaves.
        shadowOf(activity.web()).pushEntryToHistory("https://reading-site.example/zh/skills/agents/")
        shadowOf(activity.web()).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun searchCarriesTheQueryAndAllowsSectionPages() {
        // The query is trimmed and then percent-encoded as UTF-8, and the unknown locale xx falls
        // back to zh in the lang parameter.
        val activity = start(DashboardActivity.DESTINATION to "search", DashboardActivity.QUERY to "  资本  ", DashboardActivity.LOCALE to "xx")
        assertEquals("https://reading-site.example/research-search/?lang=zh&q=%E8%B5%84%E6%9C%AC", shadowOf(activity.web()).lastLoadedUrl)
        // Search allows a section page even in another locale, while a page outside the sections
        // is blocked.
        assertFalse(activity.blocks("https://reading-site.example/en/papers/governance-model/"))
        assertTrue(activity.blocks("https://reading-site.example/en/shop/x/"))
    }

    @Test
    fun manualReaderRefusesAnAddressThatIsNoManual() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SkillManualActivity::class.java)
            .setData(Uri.parse("https://reading.example/skills/manuals/../secret.pdf"))
        val activity = Robolectric.buildActivity(SkillManualActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
