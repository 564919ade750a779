/*
 * Robolectric tests of the rules behind the library and its helpers: how Library opens a checked
 * database copy and reads shelves, chapters and reading info, how ReaderPublication and
 * readingBlocks parse their input, which releases TvUpdate offers, which addresses officialUrl and
 * readingAddress accept, when PublicArticle is built and when TvAnalytics logs. The packaged copy
 * lives in filesDir under a name carrying the revision from the library.sha256 asset. digest
 * recomputes a file's SHA-256 as lowercase hex, so a test can check a copy against its name.
 */
package com.brabenor.reading.tv

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val revision = context.assets.open("library.sha256").bufferedReader().readText().trim()
    private val packaged = File(context.filesDir, "library-$revision.sqlite")

    /**
     * %02x prints each byte as two lowercase hex digits, and Formatter widens a negative byte as
     * unsigned, so -1 prints as ff and a 32-byte digest yields 64 characters.
     */
    private fun digest(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Each call opens a new Library and takes the one entry with that id from the locale's shelf;
     * single fails when the id is missing or repeated.
     */
    private fun entry(locale: String, id: String) = Library.open(context).let { library ->
        library.shelf(locale).single { it.id == id }.let { library to it }
    }

    @Test
    fun libraryOpensAVerifiedCopyAndReplacesOneThatNoLongerMatches() {
        // Bytes that do not match the name are replaced: after open, the file's digest equals the
        // revision again.
        packaged.writeText("not the library")
        val library = Library.open(context)
        assertEquals(revision, digest(packaged))
        assertEquals(6, library.shelf("zh").size)
        // The one book on the en shelf has three chapters, read back in order.
        assertEquals(listOf("第一章 起点", "第二章 道路", "第三章 归处"), library.chapters(library.shelf("en").single { it.section == "books" }).map { it.title })
    }

    @Test
    fun libraryFallsBackToTheNewestOlderCopyThatMatchesItsName() {
        val older = File(context.cacheDir, "older.sqlite")
        SQLiteDatabase.openOrCreateDatabase(older, null).use {
            // The older database needs only the entries table with these columns and one row; it
            // is then copied under its own digest.
            it.execSQL("CREATE TABLE entries(id, locale, section, title, summary, category, date, parent, url, body, rank)")
            it.execSQL("INSERT INTO entries VALUES('/blog/old/', 'zh', 'blog', '旧文', '', '', '2020-01-01', '', 'https://reader.example/zh/blog/old/', '<p>旧</p>', 1)")
        }
        val copy = File(context.filesDir, "library-${digest(older)}.sqlite")
        older.copyTo(copy)
        // The packaged copy can't be written, so the open falls back.
        File(context.filesDir, "library-$revision.sqlite.new").mkdirs()
        // The open falls back to the older copy and lists its single entry.
        assertEquals(listOf("旧文"), Library.open(context).shelf("zh").map { it.title })
        // A copy whose bytes no longer match its name is passed over.
        copy.appendText("changed")
        // With the only fallback failing its digest, the open throws.
        assertTrue(runCatching { Library.open(context) }.isFailure)
    }

    @Test
    fun readingInfoComesFromReaderInfoOrTheEntry() {
        val (library, article) = entry("zh", "/journal/stakeholder-capital/")
        val info = library.readingInfo(article)
        assertEquals("zh", info.language)
        assertEquals("https://reader.example/zh/journal/stakeholder-capital/original/", info.original)
        assertEquals("https://reader.example/zh/journal/stakeholder-capital/resources/", info.resources)
        assertEquals(setOf("capital-flow"), info.publication!!.figures.keys)
        // Reader info for the zh article gives the original, the resources and a publication with
        // one figure and attachments in the order markdown, drawio.
        assertEquals(listOf("markdown", "drawio"), info.publication!!.attachments.map { it.kind })
        val paper = library.shelf("en").single { it.section == "papers" }
        // The paper on the en shelf has reading language zh and nothing else, which is what makes
        // the reader mark it as Chinese.
        assertEquals(ReadingInfo("zh", null, null), library.readingInfo(paper))
        val blog = library.shelf("zh").first { it.section == "blog" }
        // A blog entry gets its language and its own url in ReadingInfo, with no publication.
        assertEquals(ReadingInfo("zh", blog.url, null), library.readingInfo(blog))
        // image finds a stored image by its hex id.
        assertNotNull(library.image("878d144358748cc026e1d6bd0aa8740db028a5e8aba6894832d2975f870593e3"))
    }

    @Test
    fun publicationKeepsOnlyValidFiguresAndAttachments() {
        // file is a JSON fragment shared by every file object: an address, a byte count and a
        // sha256 of 64 characters.
        val file = """"url": "https://reader.example/f", "bytes": 10, "sha256": "${"a".repeat(64)}""""
        // edit and download are written into the JSON raw, so passing "yes" puts a string where a
        // boolean stands elsewhere.
        fun attachment(kind: String, mime: String, locale: String, edit: String = "false", download: String = "true") =
            """{"kind": "$kind", "mimeType": "$mime", $file, "permissions": {"edit": $edit, "download": $download}, "locale": "$locale", "version": "R7", "diagramName": " D ", "pageCount": 2}"""
        val json = """{"version": "R7", "figures": [
            {"id": "a", "original": {"mimeType": "image/svg+xml", $file}, "preview": {"mimeType": "image/jpeg", $file}},
            {"id": "b", "original": {"mimeType": "image/svg+xml", $file}},
            {"id": "c", "original": {"mimeType": "image/png", $file}, "preview": {"mimeType": "image/jpeg", $file}}],
            "attachments": [${attachment("markdown", "text/markdown", "zh")}, ${attachment("markdown", "text/markdown", "en")},
            ${attachment("drawio", "application/vnd.jgraph.mxfile", "en", edit = "true")}, ${attachment("drawio", "application/vnd.jgraph.mxfile", "en", edit = "\"yes\"")},
            ${attachment("drawio", "application/vnd.jgraph.mxfile", "en", download = "false")}]}"""
        val publication = ReaderPublication.parse(json, "zh")!!
        // Only figure a is kept: b has no preview, and c's original is a PNG where a's is SVG.
        assertEquals(setOf("a"), publication.figures.keys)
        // For locale zh the zh markdown is kept and the en one dropped; one en drawio is kept,
        // while the other two, with edit "yes" or download false, are left out.
        assertEquals(listOf("markdown" to "zh", "drawio" to "en"), publication.attachments.map { it.kind to it.locale })
        assertTrue(publication.attachments.last().editable)
        // The diagram name ' D ' comes back trimmed.
        assertEquals("D", publication.attachments.last().diagramName)
        assertNull(ReaderPublication.parse("""{"version": "1"}""", "zh"))
        // JSON with only a version, or text that is not JSON, gives null.
        assertNull(ReaderPublication.parse("not json", "zh"))
    }

    @Test
    fun readingBlocksKeepDocumentOrderWithAnchorsLinksAndFigures() {
        val blocks = readingBlocks("""
            <h2 id="top" data-web-anchor="true">Top</h2>
            <p data-legacy-anchor="old">See <a href="#top">top</a>, <a href="https://elsewhere.example/">away</a> and <a href="https://reader.example/x">x</a>.</p>
            <ol start="3"><li>Three</li><li>Four</li></ol>
            <table><caption>Sizes</caption><tr><th>Name</th><th>Size</th></tr><tr><td>A</td><td>3</td></tr></table>
            <figure><img src="ytf://asset/${"b".repeat(64)}" alt="Alt"><figcaption>Caption</figcaption></figure>
            <p><img src="https://elsewhere.example/a.png" alt="dropped"></p>
            <p> </p>
        """.trimIndent())
        val texts = blocks.filterIsInstance<Block.Text>()
        // Links keep only their text, the ordered list counts from start 3, and the caption is its
        // own text. The table gives one line per column, each line a header paired with its cell.
        // The offsite image and the blank paragraph leave nothing.
        assertEquals(listOf("Top", "See top, away and x.", "3. Three", "4. Four", "Sizes", "Name  ·  A\nSize  ·  3"), texts.map { it.value.toString() })
        assertEquals(Block.Kind.HEADING, texts[0].kind)
        // The heading's id becomes its web anchor because it carries data-web-anchor.
        assertEquals("top", texts[0].webAnchor)
        assertEquals(listOf("old"), texts[1].anchors)
        // Only the in-page link and the link on the reader's host are kept; the offsite one is
        // dropped.
        assertEquals(listOf(TextLink("top", "#top"), TextLink("x", "https://reader.example/x")), texts[1].links)
        assertEquals(Block.Kind.TABLE, texts[5].kind)
        val figure = blocks.filterIsInstance<Block.Figure>().single()
        // The figure's id comes from the asset address in src, and its caption from figcaption.
        assertEquals("b".repeat(64) to "Caption", figure.id to figure.caption)
        assertTrue(blocks.indexOf(figure) > blocks.indexOf(texts[5]))
    }

    @Test
    fun updateIsOfferedOnlyForANewerReleaseThatTheCardAndConfigAgreeOn() {
        // page builds a download card together with the JSON release config; href and format let a
        // test make the two disagree.
        fun page(version: String, code: String?, href: String = "/downloads/apps/android-tv/app.apk", format: String = "APK") = """
            <article id="platform-androidtv" data-app-platform="androidtv"><a download href="$href">APK</a></article>
            <script id="app-download-config" type="application/json">{"releases": {"androidtv": [
              {"version": "$version", ${code?.let { "\"versionCode\": $it," } ?: ""} "format": "$format", "url": "/downloads/apps/android-tv/app.apk"}]}}</script>"""
        assertEquals(TvUpdate.Release("1.3.0", 10300), TvUpdate.newerRelease(page("1.3.0", "10300"), "1.2.0", 10200))
        // The same version name with a higher versionCode is newer, and without a code a higher
        // name is enough.
        assertEquals(TvUpdate.Release("1.2.0", 10201), TvUpdate.newerRelease(page("1.2.0", "10201"), "1.2.0", 10200))
        assertEquals(TvUpdate.Release("1.2.1", null), TvUpdate.newerRelease(page("1.2.1", null), "1.2.0", 10200))
        assertNull(TvUpdate.newerRelease(page("1.2.0", null), "1.2.0", 10200))
        // A lower version name is refused even with a higher code, and so is a card link that
        // differs from the config, a format other than APK, or an installed name that is not in
        // the three-part form.
        assertNull(TvUpdate.newerRelease(page("1.1.9", "10300"), "1.2.0", 10200))
        assertNull(TvUpdate.newerRelease(page("1.3.0", "10300", href = "/downloads/apps/android-tv/other.apk"), "1.2.0", 10200))
        assertNull(TvUpdate.newerRelease(page("1.3.0", "10300", format = "AAB"), "1.2.0", 10200))
        assertNull(TvUpdate.newerRelease(page("1.3.0", "10300"), "1.2", 10200))
        // The unknown locale fr falls back to the en download page.
        assertEquals("https://reader.example/en/apps/#platform-androidtv", TvUpdate.downloadPage("fr"))
    }

    @Test
    fun officialAddressesAndPublicArticles() {
        assertEquals("https://reader.example/a", officialUrl("https://reader.example/a"))
        listOf("http://reader.example/a", "https://reader.example:8443/a", "https://user@reader.example/a", "https://reader.example/a b", null)
            .forEach { assertNull(it, officialUrl(it)) }
        val url = "https://reader.example/zh/journal/stakeholder-capital/"
        assertEquals("$url#method", readingAddress(url, "method"))
        // A plain anchor is appended after '#'; a percent-escaped one is dropped, and an address
        // on another host gives null.
        assertEquals(url, readingAddress(url, "a%20b"))
        assertEquals(url, readingAddress(url, null))
        assertNull(readingAddress("https://elsewhere.example/", "method"))
        val (library, article) = entry("zh", "/journal/stakeholder-capital/")
        val info = library.readingInfo(article)
        // The id is built from the section and slug of the entry's id, with the info's language.
        assertEquals(PublicArticle("journal:stakeholder-capital", "zh"), PublicArticle.from(article, info))
        assertNull(PublicArticle.from(article, info.copy(publication = null)))
        assertNull(PublicArticle.from(article.copy(url = "$url?x=1"), info))
        // There is no PublicArticle without a publication, with a query in the url, or when the
        // id's path no longer matches the url.
        assertNull(PublicArticle.from(article.copy(id = "/papers/stakeholder-capital/"), info))
    }

    @Test
    fun analyticsLogsOnlyWithConsentAndForgetsOnOptOut() {
        ShadowLog.clear()
        fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        val analytics = TvAnalytics(context)
        analytics.screen(TvScreen.DISCOVER)
        // Before consent, a screen view logs nothing.
        assertTrue(events().isEmpty())
        assertTrue(analytics.changeConsent(true))
        analytics.screen(TvScreen.DISCOVER)
        analytics.screen(TvScreen.DISCOVER)
        analytics.article(PublicArticle("blog:a", "en"))
        // Two views of the same screen in a row log once.
        assertEquals(listOf("screen_view screen_name=discover", "article_open content_id=blog:a, content_language=en"), events())
        // The choice is kept for the next start.
        assertTrue(TvAnalytics(context).enabled)
        analytics.changeConsent(false)
        analytics.screen(TvScreen.BLOG)
        // After opting out, nothing more is logged, and a new instance starts off.
        assertEquals(2, events().size)
        assertFalse(TvAnalytics(context).enabled)
        analytics.changeConsent(true)
        analytics.screen(TvScreen.DISCOVER)
        // Opting in again logs the Discover view afresh, though the same screen was last logged
        // before the opt-out.
        assertEquals("screen_view screen_name=discover", events().last())
    }
}
