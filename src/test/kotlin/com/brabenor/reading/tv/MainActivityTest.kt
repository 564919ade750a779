/*
 * Robolectric tests of MainActivity: the shelves under the rail, the article and book readers,
 * saved entries, search, settings and consent to usage statistics. The tests drive the screen only
 * by clicking visible labels and reading texts, list items and focus, and they read stored choices
 * back through preferences. Labels come from Copy and railLabel in the interface language, so
 * changing a label's text changes what these tests click. Starts of DashboardActivity are read
 * with nextStartedActivity, and each call takes away the intent it returns.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val zh = "zh"

    /**
     * apply returns the same activity, so a test can write started().openArticle().
     */
    private fun Activity.openArticle(): Activity = apply {
        click(railLabel("research", zh))
        openItem("利益相关者资本")
    }

    /**
     * Each call removes the intent it returns, so two calls in a row read two different starts.
     */
    private fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun startOpensTheLibraryUnderTheHeaderWithTheDiscoverShelfFirst() {
        // Appearance is stored as light before the start, which is why Palette.dark is false.
        preferences().edit().putString("appearance", "light").commit()
        val activity = started()
        assertFalse(Palette.dark)
        assertTrue(activity.shows(Copy.OFFLINE.text(zh)))
        // Discover lists the entries of every section in the zh library, all six in this order.
        assertEquals(listOf("利益相关者资本", "治理模型", "资本笔记", "春天的旅途", "慢读一本书", "安静的心"), activity.listed())
        // The opening is gone and the rail has the focus.
        assertTrue(activity.root().views().none { it is StartupOpening })
        assertEquals(railLabel("discover", zh), (activity.root().findFocus() as TextView).text)
        // The update check fails offline and shows nothing.
        Thread.sleep(500)
        settle { true }
        assertFalse(activity.shows(Copy.UPDATE_AVAILABLE.text(zh)))
    }

    @Test
    fun aLibraryThatFailsToOpenShowsTheErrorAndOpensOnRetry() {
        val context = RuntimeEnvironment.getApplication()
        // The packaged copy's file name carries this revision, read from the library.sha256 asset.
        val revision = context.assets.open("library.sha256").bufferedReader().readText().trim()
        // A folder where the copy is written makes the copy fail.
        val blocked = File(context.filesDir, "library-$revision.sqlite.new").apply { mkdirs() }
        // launch is used here because the library is expected to fail, so the test waits for the
        // error itself with settle.
        val activity = launch()
        settle { activity.shows(Copy.ERROR.text(zh)) }
        // Once the folder is gone the copy can be written, so Retry opens the library.
        blocked.delete()
        activity.click(Copy.RETRY.text(zh))
        settle { activity.shows(Copy.FEATURED.text(zh)) }
    }

    @Test
    fun shelvesFollowTheirHubsAndSections() {
        val activity = started()
        activity.click(railLabel("research", zh))
        assertTrue(activity.shows(Copy.RESEARCH_DECK.text(zh)))
        assertEquals(listOf("利益相关者资本", "治理模型", "资本笔记"), activity.listed())
        // Focus is moved to the Books tab before the click, because the check after the shelf
        // changes reads where the focus is.
        activity.find(railLabel("books", zh)).requestFocus()
        activity.click(railLabel("books", zh))
        assertEquals(listOf("资本笔记"), activity.listed())
        // The chosen shelf's tab keeps the focus.
        assertEquals(railLabel("books", zh), (activity.root().findFocus() as TextView).text)
        activity.click(railLabel("blog", zh))
        // Blog holds two entries, and Reading below is a section within them.
        assertEquals(listOf("春天的旅途", "慢读一本书"), activity.listed())
        activity.click(railLabel("reading", zh))
        assertEquals(listOf("慢读一本书"), activity.listed())
        // The entry's meta line joins its hub, section, category and date with ' · '.
        assertTrue(activity.shows("动态 · 读书 · 笔记 · 2026-04-02"))
        activity.click(railLabel("discover", zh))
        activity.click(railLabel("meditation", zh))
        assertEquals(listOf("安静的心"), activity.listed())
        // A shelf that is not the first shows the browse hint.
        assertTrue(activity.shows(Copy.BROWSE_HINT.text(zh)))
        activity.click(railLabel("ai", zh))
        activity.click(Copy.SKILLS_ONLINE.text(zh))
        // Skills online starts DashboardActivity with DESTINATION skills and the interface locale.
        nextStarted(activity).let {
            assertEquals(DashboardActivity::class.java.name, it.component!!.className)
            assertEquals("skills", it.getStringExtra(DashboardActivity.DESTINATION))
            assertEquals(zh, it.getStringExtra(DashboardActivity.LOCALE))
        }
        activity.click(Copy.DASHBOARD.text(zh))
        // The Dashboard button sends no DESTINATION, and DashboardActivity then loads its
        // dashboard page.
        assertEquals(null, nextStarted(activity).getStringExtra(DashboardActivity.DESTINATION))
    }

    @Test
    fun aLanguageWithNoEntriesShowsTheEmptyShelf() {
        preferences().edit().putString("language", "ja").commit()
        val activity = launch()
        settle { activity.shows(Copy.EMPTY.text("ja")) }
        // ja has no entries, but the rail labels still show in ja.
        assertTrue(activity.shows(railLabel("discover", "ja")))
    }

    @Test
    fun theReaderShowsTheBlocksAndItsControlsWork() {
        val activity = started().openArticle()
        // Waiting for the missing notice makes sure the figure loads have ended before the texts
        // are read.
        settle { activity.shows(Copy.FIGURE_MISSING.text(zh)) }
        val texts = activity.root().texts()
        // A list item comes out as a bullet line, and a table as one text whose lines each pair a
        // header with its cell, as in '群体  ·  员工'.
        listOf("概览", "• 员工", "群体  ·  员工\n份额  ·  40%", "资本是一种关系。", "资本地图", Copy.READ_HINT.text(zh), Copy.BACK_TO_TOP.text(zh))
            .forEach { assertTrue(it, it in texts) }
        // Offline, the published figure has no image; the stored one has.
        assertEquals(1, texts.count { it == Copy.FIGURE_MISSING.text(zh) })
        // Entry and interface are both zh, so no Chinese marker is shown.
        assertFalse(activity.shows(Copy.CHINESE.text(zh)))
        val heading = activity.find("概览") as TextView
        val size = heading.textSize
        activity.click(Copy.FONT.text(zh))
        assertTrue(heading.textSize > size)
        // Font steps the text size up one step from 0 and stores the step under text-size.
        assertEquals(1, preferences().getInt("text-size", 0))
        // The contents jump to a heading.
        val scroll = activity.root().views().first { it is ScrollView && it.isFocusable } as ScrollView
        activity.click(Copy.ARTICLE_CONTENTS.text(zh))
        activity.click("发现")
        // A text is in view when its top lies between scrollY and scrollY plus the scroll view's
        // height.
        fun inView(text: String) = activity.find(text).top.let { it >= scroll.scrollY && it < scroll.scrollY + scroll.height }
        assertTrue(inView("发现") && scroll.scrollY > 0)
        // An in-page link jumps to the block holding its anchor.
        activity.click(Copy.BACK_TO_TOP.text(zh))
        assertEquals(0, scroll.scrollY)
        // The paragraph that begins '本文讨论' holds a link to the method heading; clicking it scrolls
        // that heading into view and the overview out of it.
        activity.root().views().first { it is TextView && it.text.startsWith("本文讨论") }.performClick()
        assertTrue(inView("方法") && !inView("概览"))
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back leaves the reader for the shelf it was opened from.
        assertEquals(listOf("利益相关者资本", "治理模型", "资本笔记"), activity.listed())
    }

    @Test
    fun chineseTextIsMarkedWhenTheInterfaceIsNot() {
        preferences().edit().putString("language", "en").commit()
        val activity = started("en")
        activity.openItem("A governance model")
        // With an en interface, an entry written in Chinese carries the CHINESE marker.
        assertTrue(activity.shows(Copy.CHINESE.text("en")))
    }

    @Test
    fun aBookOpensItsNumberedChaptersWhichReadInTurn() {
        val activity = started()
        activity.click(railLabel("research", zh))
        activity.openItem("资本笔记")
        assertTrue(activity.shows(Copy.CONTENTS.text(zh)))
        // The contents list numbers the chapters, while openItem below finds a chapter by its bare
        // title.
        assertTrue(activity.shows("2. 第二章 道路"))
        activity.openItem("第二章 道路")
        assertTrue(activity.shows("第二章正文。"))
        assertTrue(activity.find(Copy.PREVIOUS.text(zh)).isEnabled)
        activity.click(Copy.NEXT.text(zh))
        assertTrue(activity.shows("第三章正文。"))
        // Next is disabled on the last chapter, as Previous would be on the first.
        assertFalse(activity.find(Copy.NEXT.text(zh)).isEnabled)
        activity.click(Copy.CONTENTS.text(zh))
        assertEquals(listOf("第一章 起点", "第二章 道路", "第三章 归处"), activity.listed())
        // The first Back goes from the chapter list to the shelf, and the second finishes the
        // activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(listOf("利益相关者资本", "治理模型", "资本笔记"), activity.listed())
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedEntriesAreKeptAndListed() {
        val activity = started().openArticle()
        activity.click(Copy.SAVE.text(zh))
        assertTrue(activity.shows(Copy.UNSAVE.text(zh)))
        activity.click(railLabel("explore", zh))
        // The Explore shelf lists the saved entries.
        assertEquals(listOf("利益相关者资本"), activity.listed())
        activity.openItem("利益相关者资本")
        activity.click(Copy.UNSAVE.text(zh))
        activity.click(railLabel("explore", zh))
        // Once nothing is saved, Explore shows the empty-saved text.
        assertTrue(activity.shows(Copy.EMPTY_SAVED.text(zh)))
    }

    @Test
    fun searchListsMatchingTitlesAndSummaries() {
        val activity = started()
        activity.click(railLabel("explore", zh))
        activity.click(Copy.SEARCH.text(zh))
        val input = activity.root().views().first { it is EditText } as EditText
        assertEquals(Copy.SEARCH_HINT.text(zh), input.hint)
        input.setText("  ")
        activity.click(Copy.SEARCH.text(zh))
        // Input that is blank after trimming runs no search, so neither the results heading nor
        // the empty notice appears.
        assertFalse(activity.shows(Copy.SEARCH_RESULTS.text(zh)) || activity.shows(Copy.EMPTY.text(zh)))
        input.setText("资本")
        activity.click(Copy.SEARCH.text(zh))
        assertTrue(activity.shows(Copy.SEARCH_RESULTS.text(zh)))
        assertEquals(listOf("利益相关者资本", "资本笔记"), activity.listed())
        input.setText("海边")
        // SearchAction can be called as a function and runs the same search as the button; '海边'
        // matches the blog entry through its summary.
        SearchAction(activity as MainActivity)()
        assertEquals(listOf("春天的旅途"), activity.listed())
        input.setText("无此内容")
        activity.click(Copy.SEARCH.text(zh))
        assertTrue(activity.shows(Copy.EMPTY.text(zh)))
        activity.click(Copy.SEARCH_ONLINE.text(zh))
        nextStarted(activity).let {
            assertEquals("search", it.getStringExtra(DashboardActivity.DESTINATION))
            // Search online passes the current query to DashboardActivity with DESTINATION search.
            assertEquals("无此内容", it.getStringExtra(DashboardActivity.QUERY))
        }
        activity.click(Copy.CLEAR.text(zh))
        assertEquals("", input.text.toString())
        // Clear empties the input and takes away the empty notice.
        assertFalse(activity.shows(Copy.EMPTY.text(zh)))
    }

    @Test
    fun settingsChangeLanguageAndAppearance() {
        val activity = started()
        activity.click(railLabel("explore", zh))
        activity.click("⚙")
        // The language button moves from zh to en: the screen is relabelled at once and the focus
        // stays on the same button.
        activity.click("${Copy.LANGUAGE.text(zh)}   🇨🇳 简体中文")
        assertEquals("en", preferences().getString("language", null))
        assertTrue(activity.shows("Research"))
        assertEquals("${Copy.LANGUAGE.text("en")}   🇬🇧 English", (activity.root().findFocus() as Button).text)
        assertTrue(Palette.dark)
        // Appearance moves from dark to system to light, and each click stores the next value and
        // relabels the button.
        activity.click("${Copy.APPEARANCE.text("en")}   ${Copy.DARK.text("en")}")
        assertEquals("system", preferences().getString("appearance", null))
        activity.click("${Copy.APPEARANCE.text("en")}   ${Copy.SYSTEM.text("en")}")
        assertEquals("light", preferences().getString("appearance", null))
        assertFalse(Palette.dark)
        assertTrue(activity.shows("${Copy.APPEARANCE.text("en")}   ${Copy.LIGHT.text("en")}"))
    }

    @Test
    fun consentTurnsUsageStatisticsOnAndOff() {
        // The log is cleared so that only this test's events count.
        ShadowLog.clear()
        val activity = started()
        // Events are the messages logged under the FirebaseAnalytics tag.
        fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        activity.click(railLabel("explore", zh))
        activity.click("⚙")
        // Opening settings logs nothing while consent is off.
        assertTrue(events().isEmpty())
        activity.click("${Copy.ANALYTICS.text(zh)}   ${Copy.ANALYTICS_OFF.text(zh)}")
        assertTrue(activity.shows(Copy.ANALYTICS_DETAILS.text(zh)))
        activity.click(Copy.ANALYTICS_ENABLE.text(zh))
        assertTrue(activity.shows("${Copy.ANALYTICS.text(zh)}   ${Copy.ANALYTICS_ON.text(zh)}"))
        // After enabling, the settings screen view is the only event.
        assertEquals(listOf("screen_view screen_name=settings"), events())
        activity.openArticle()
        // Opening the article logs its section and slug as content_id, together with its language.
        assertTrue("article_open content_id=journal:stakeholder-capital, content_language=zh" in events())
        activity.click(railLabel("explore", zh))
        activity.click("⚙")
        activity.click("${Copy.ANALYTICS.text(zh)}   ${Copy.ANALYTICS_ON.text(zh)}")
        activity.click(Copy.ANALYTICS_DISABLE.text(zh))
        val logged = events().size
        activity.click(railLabel("discover", zh))
        // After disabling, moving to Discover adds no event.
        assertEquals(logged, events().size)
        // The application's shared TvAnalytics reports it is off.
        assertFalse((activity.application as TvApplication).analytics.enabled)
    }
}
