/*
 * Builds a TV reading app's whole interface in code. A rail of hubs sits on the left, and a page
 * beside it shows shelves, search, settings, a book's chapter list or an article reader, with
 * panels stacked over everything. The library opens on the single worker thread; once it is ready,
 * showHub and showShelf filter its shelf into a list, and opening an entry leads to showChapters
 * or showReader. The up lambda records where Back goes from the page, and the overlays stack pairs
 * each panel with the view that had focus before it, so closeOverlay can give that focus back.
 * Every settings change calls rebuild, which discards all views and builds them again.
 */
package com.brabenor.reading.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class MainActivity : Activity() {
    /**
     * Holds the language, appearance, text-size index and saved entry ids. It is lazy because an
     * Activity cannot reach its preferences before it is attached, which happens after field
     * initialisers run.
     */
    private val settings by lazy { getSharedPreferences("wy-tv", MODE_PRIVATE) }
    /**
     * A getter, so the application is looked up on each use rather than while the activity is
     * being constructed.
     */
    private val analytics get() = (application as TvApplication).analytics
    /**
     * A single thread, so opening the library, the loader's work and the final close run one after
     * another and never at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var locale = "zh"
    /**
     * Null until Library.open succeeds; every method that needs it returns early while it is null.
     */
    private var library: Library? = null
    /**
     * Set only in the success branch of openLibrary. It is used only from the reader, which cannot
     * open without the library.
     */
    private lateinit var loader: FigureLoader
    private lateinit var root: FrameLayout
    private lateinit var content: LinearLayout
    private lateinit var rail: LinearLayout
    private lateinit var page: LinearLayout
    /**
     * The open panels in stacking order, each paired with the view that had focus when it opened
     * (or null); the last pair is on top.
     */
    private val overlays = mutableListOf<Pair<ViewGroup, View?>>()
    /**
     * The hub survives build(), so a rebuild or a later library open returns to the same hub.
     */
    private var hub = "discover"
    private var shelf = "discover"
    /**
     * Where Back leads from the page: to the chapter list or the shelf. It is null on a shelf, so
     * Back then leaves the activity.
     */
    private var up: (() -> Unit)? = null
    /**
     * The figure viewer's layer while it is open; onBackPressed compares the top panel with it.
     */
    private var viewer: View? = null
    /**
     * The fit action of the figure currently shown. A true result means Back was used to fit the
     * image, and the viewer stays open.
     */
    private var fitFigure: (() -> Boolean)? = null
    private lateinit var searchInput: EditText
    private lateinit var searchResults: LinearLayout
    /**
     * Kept across rebuilds of the search page, so showSearch can refill the field and repeat the
     * last search.
     */
    private var searchQuery = ""

    // The article in the reader, its blocks and their views, and the block in view.
    private var article: Entry? = null
    private var reading: ReadingInfo? = null
    /**
     * Indexes in blocks and blockViews match one for one, because showReader adds exactly one view
     * per block; stepTextSize and jumpTo rely on this.
     */
    private var blocks = emptyList<Block>()
    private val blockViews = mutableListOf<View>()
    /**
     * The index of the first block still visible in the reader; anchorInView uses it for the phone
     * link.
     */
    private var inView = 0

    /**
     * build() must run first, because the opening and the focus request it makes need root and the
     * rail.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A stored language that is not a key of languages falls back to "zh", as a missing one
        // does.
        locale = settings.getString("language", null)?.takeIf { it in languages } ?: "zh"
        build()
        // The opening plays on a fresh start only, not when the activity is recreated.
        if (state == null) root.addView(StartupOpening(this) { if (overlays.isEmpty()) rail.getChildAt(0).requestFocus() }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        hideSystemBars()
        openLibrary()
        checkUpdate()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    @Deprecated("Uses classic Back dispatch for compatibility with TV remotes.")
    override fun onBackPressed() {
        // Back goes one level up: a panel (a zoomed figure fits first), the reader, the chapter
        // list; from the shelves it leaves the app.
        when {
            // When the top panel is not the figure viewer, Back closes it. For the viewer, Back
            // first tries to fit the figure and closes only when fitting reports nothing to do.
            overlays.isNotEmpty() -> if (overlays.last().first !== viewer || fitFigure?.invoke() != true) closeOverlay()
            up != null -> up?.invoke()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The close is queued behind any pending work on the worker. shutdown() still runs queued
        // tasks, including this close, but accepts no new ones.
        worker.execute { library?.close() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun text(copy: Copy) = copy.text(locale)

    private fun build() {
        // The palette is chosen before any view is made, so every colour below follows the stored
        // appearance.
        Palette.dark = tvAppearanceIsDark(settings.getString("appearance", "dark"))
        // The old root and its panels are discarded, so the stack and the viewer reference are
        // cleared with them.
        overlays.clear()
        viewer = null
        root = FrameLayout(this).apply { setBackgroundColor(Palette.background) }
        content = panel().apply { setPadding(dp(32), dp(20), dp(32), dp(14)) }
        content.addView(panel(true).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.brand); adjustViewBounds = true }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)))
            addView(label(text(Copy.OFFLINE), 16f, Palette.secondary).apply { setPadding(dp(14), 0, 0, 0) })
        })
        rail = panel()
        // One rail button per hub, in the insertion order of the linked map, so child index i is
        // hub i; showHub relies on this to mark the selected item.
        HUBS.keys.forEach { key ->
            rail.addView(control(railLabel(key, locale)) { showHub(key) }, LinearLayout.LayoutParams(dp(176), WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        connectVertically((0 until rail.childCount).map(rail::getChildAt))
        page = panel()
        content.addView(panel(true).apply {
            addView(rail, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
            addView(page, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { marginStart = dp(28) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(16) })
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
    }

    /**
     * Replaces the whole page with one line of text, used while the library opens or after it
     * fails.
     */
    private fun message(copy: Copy) {
        page.removeAllViews()
        page.addView(label(text(copy), 22f, Palette.secondary))
    }

    private fun openLibrary() {
        message(Copy.OPENING)
        worker.execute {
            // Any exception from opening is captured as a failed Result, not thrown on the worker.
            val opened = runCatching { Library.open(this) }
            runOnUiThread {
                // If the activity died while the library was opening, the library is closed here
                // because nothing else would hold it.
                if (isDestroyed) {
                    opened.getOrNull()?.close()
                    return@runOnUiThread
                }
                opened.onSuccess {
                    library = it
                    loader = FigureLoader(this, worker, it::image)
                    showHub(hub)
                }.onFailure { error ->
                    Log.w("WYReader", "Could not open the library", error)
                    message(Copy.ERROR)
                    // Retry runs the whole open sequence again, showing the opening message first.
                    page.addView(control(text(Copy.RETRY)) { openLibrary() }.also { it.requestFocus() })
                }
            }
        }
    }

    private fun checkUpdate() {
        val info = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        val installed = info.versionName.orEmpty()
        // A daemon thread, so a slow check never keeps the process alive.
        thread(isDaemon = true) {
            // A failed check shows nothing.
            val release = runCatching { TvUpdate.check(installed, code) }.getOrNull() ?: return@thread
            // The result is posted to the UI thread and dropped if the activity has been destroyed
            // in the meantime.
            runOnUiThread { if (!isDestroyed) showUpdate(installed, release) }
        }
    }

    private fun showUpdate(installed: String, release: TvUpdate.Release) = openOverlay(
        label(text(Copy.UPDATE_AVAILABLE), 26f, bold = true),
        label(text(Copy.UPDATE_VERSION).format(installed, release.version), 18f, Palette.secondary),
        control(text(Copy.UPDATE_DOWNLOAD)) {
            // Any failure to start the download page, such as no activity able to view it, is
            // swallowed.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TvUpdate.downloadPage(locale)))) }
        },
        control(text(Copy.UPDATE_LATER)) { closeOverlay() },
    )

    /**
     * With no shelf given, the hub opens on the first shelf in its list, for example "research"
     * for the research hub.
     */
    private fun showHub(key: String, shelfKey: String = HUBS.getValue(key).first()) {
        // The screen is reported only when the hub actually changes, not when the current hub is
        // shown again.
        if (key != hub) TvScreen.shelf(key)?.let(analytics::screen)
        hub = key
        HUBS.keys.forEachIndexed { index, it -> rail.getChildAt(index).isSelected = it == key }
        showShelf(shelfKey)
    }

    private fun showShelf(key: String) {
        // Nothing is drawn until the library is open; openLibrary calls showHub again once it is.
        val library = library ?: return
        shelf = key
        // A shelf is the top level, so Back from here leaves the activity.
        up = null
        // Focus in the page comes back to the shelf's tab once the page is rebuilt.
        val hadFocus = page.hasFocus()
        var tab: View? = null
        page.removeAllViews()
        page.addView(label(railLabel(hub, locale), 30f, bold = true))
        page.addView(label(text(DECKS.getValue(hub)), 17f, Palette.secondary).apply { setPadding(0, dp(2), 0, dp(12)) })
        val shelves = HUBS.getValue(hub)
        // Tabs appear only for hubs with more than one shelf, so the "ai" hub shows none.
        if (shelves.size > 1) {
            page.addView(panel(true).apply {
                shelves.forEach { item ->
                    val title = when (item) { "search" -> text(Copy.SEARCH); "settings" -> "⚙"; else -> railLabel(item, locale) }
                    addView(control(title) { showShelf(item) }.apply {
                        isSelected = item == key
                        if (isSelected) tab = this
                        // The settings tab shows only a gear, so its description lists the three
                        // settings it leads to.
                        if (item == "settings") contentDescription = "${text(Copy.LANGUAGE)} · ${text(Copy.APPEARANCE)} · ${text(Copy.ANALYTICS)}"
                    }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        }
        when (key) {
            "ai" -> showSkills()
            "search" -> showSearch()
            "settings" -> showSettings()
            else -> {
                // The shelf key picks the filter. For example, "research" gathers journal, papers
                // and books entries; "saved" matches stored ids; any other key, such as "journal",
                // matches its own section.
                val items = library.shelf(locale).filter { entry ->
                    when (key) {
                        "discover" -> true
                        "research" -> entry.section in setOf("journal", "papers", "books")
                        "reading" -> entry.isReadingNote()
                        "saved" -> entry.id in saved()
                        else -> entry.section == key
                    }
                }
                // The list position indexes straight into the same filtered items list the adapter
                // was given.
                val list = entries(items, false, if (key == "saved") Copy.EMPTY_SAVED else Copy.EMPTY) { open(items[it]) }
                if (key == "discover") {
                    page.addView(panel(true).apply {
                        addView(panel().apply {
                            addView(label(text(Copy.FEATURED), 20f, Palette.accent, bold = true))
                            addView(PortraitImageView(this@MainActivity).apply {
                                scaleType = ImageView.ScaleType.MATRIX
                                setImageResource(R.drawable.discover_portrait)
                                background = shape(Palette.surface)
                                clipToOutline = true
                            }, LinearLayout.LayoutParams(dp(180), 0, 1f).apply { topMargin = dp(8) })
                        }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply { marginEnd = dp(20) })
                        addView(list, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                    }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                } else {
                    page.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                }
                page.addView(label(text(Copy.BROWSE_HINT), 14f, Palette.secondary).apply { setPadding(0, dp(8), 0, 0) })
            }
        }
        // If focus was on the old page, it moves to the selected tab, or to the page itself when
        // there are no tabs.
        if (hadFocus) (tab ?: page).requestFocus()
        TvScreen.shelf(key)?.let(analytics::screen)
    }

    /** A list of entries through EntryListAdapter, or the empty text when there are none. */
    private fun entries(items: List<Entry>, chapterMode: Boolean, empty: Copy, open: (Int) -> Unit): View =
        if (items.isEmpty()) label(text(empty), 20f, Palette.secondary) else ListView(this).apply {
            // A generated id, so focus links that name views by id can point at the list.
            id = View.generateViewId()
            adapter = EntryListAdapter(items, this@MainActivity, chapterMode)
            selector = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), shape(Palette.focusSurface, Palette.focus, 3))
                addState(intArrayOf(), shape(Palette.selected))
            }
            // Removing the divider also zeroes its height, so the height is set afterwards to
            // leave a gap between rows.
            divider = null
            dividerHeight = dp(6)
            // The click position is handed to the caller, which indexes its own list.
            setOnItemClickListener { _, _, position, _ -> open(position) }
        }

    /** Section · category · date, the blank ones left out. */
    private fun metaLine(entry: Entry) = listOf(text(sectionLabel(entry.section)), entry.category, entry.date).filter(String::isNotBlank).joinToString(" · ")

    /**
     * A books entry with no parent is a whole book and opens its chapter list; chapters and every
     * other entry open in the reader.
     */
    private fun open(entry: Entry) = if (entry.section == "books" && entry.parent.isEmpty()) showChapters(entry) else showReader(entry)

    /**
     * A missing set reads as empty. The returned set is only read here; callers that change it
     * copy it first, as preferences require.
     */
    private fun saved(): Set<String> = settings.getStringSet("saved", null).orEmpty()

    private fun saveControl(entry: Entry): Button {
        fun title() = text(if (entry.id in saved()) Copy.UNSAVE else Copy.SAVE)
        // lateinit lets the click handler refer to the button it belongs to, which is assigned
        // only after control() returns.
        lateinit var button: Button
        button = control(title()) {
            val ids = saved().toMutableSet()
            // remove() returns false when the id was absent, so the same tap adds it instead: one
            // control toggles in both directions.
            if (!ids.remove(entry.id)) ids += entry.id
            settings.edit().putStringSet("saved", ids).apply()
            // The label is read again from preferences after the toggle, so it shows the new
            // state.
            button.text = title()
        }
        return button
    }

    private fun showSkills() {
        // Both controls open the dashboard in the current language; the online skills control also
        // names the "skills" destination.
        val dashboard = Intent(this, DashboardActivity::class.java).putExtra(DashboardActivity.LOCALE, locale)
        page.addView(label(text(Copy.SKILLS), 24f, Palette.ai, bold = true).apply { setPadding(0, 0, 0, dp(10)) })
        val controls = listOf(
            control(text(Copy.SKILLS_ONLINE)) { startActivity(Intent(dashboard).putExtra(DashboardActivity.DESTINATION, "skills")) },
            control(text(Copy.DASHBOARD)) { startActivity(dashboard) },
        )
        controls.forEach { page.addView(it, LinearLayout.LayoutParams(dp(420), WRAP_CONTENT).apply { bottomMargin = dp(10) }) }
        connectVertically(controls)
    }

    private fun showSearch() {
        // The field is recreated on every visit and refilled with the last query, so a rebuild
        // keeps the search.
        searchInput = EditText(this).apply {
            id = View.generateViewId()
            hint = text(Copy.SEARCH_HINT)
            setSingleLine()
            textSize = 20f
            setTextColor(Palette.ink)
            setHintTextColor(Palette.secondary)
            background = shape(Palette.surface, Palette.line)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(searchQuery)
            // Any editor action, not only the search key, runs the search and is reported as
            // handled.
            setOnEditorActionListener { _, _, _ -> search(); true }
        }
        page.addView(panel(true).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(searchInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(10) })
            addView(control(text(Copy.SEARCH), SearchAction(this@MainActivity)))
            addView(control(text(Copy.CLEAR)) {
                searchInput.setText("")
                search()
            })
            addView(control(text(Copy.SEARCH_ONLINE)) {
                startActivity(Intent(this@MainActivity, DashboardActivity::class.java)
                    .putExtra(DashboardActivity.DESTINATION, "search")
                    .putExtra(DashboardActivity.QUERY, searchInput.text.toString())
                    .putExtra(DashboardActivity.LOCALE, locale))
            })
        })
        searchResults = panel()
        page.addView(searchResults, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        // Runs once on entry to restore the results for the refilled query.
        search()
    }

    /** Lists the shelf's entries whose title or summary holds the query; a blank query searches nothing. */
    fun search() {
        val library = library ?: return
        // The trimmed query is remembered, so a query of only spaces counts as blank.
        searchQuery = searchInput.text.toString().trim()
        searchResults.removeAllViews()
        if (searchQuery.isEmpty()) return
        // Matching is case-insensitive and looks at title and summary only, across the whole shelf
        // in the current locale.
        val found = library.shelf(locale).filter { it.title.contains(searchQuery, true) || it.summary.contains(searchQuery, true) }
        if (found.isNotEmpty()) searchResults.addView(label(text(Copy.SEARCH_RESULTS), 18f, Palette.secondary))
        // When nothing matches, entries() shows the empty text in place of a list, without the
        // results heading.
        searchResults.addView(entries(found, false, Copy.EMPTY) { open(found[it]) }, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun showSettings() {
        // An unknown stored appearance has index -1, which is lifted to 0 so the label shows the
        // first choice.
        val appearance = APPEARANCES.indexOf(settings.getString("appearance", "dark")).coerceAtLeast(0)
        val controls = listOf(
            control("${text(Copy.LANGUAGE)}   ${languageFlags[locale]} ${languages[locale]}", LanguageAction(this)),
            control("${text(Copy.APPEARANCE)}   ${text(APPEARANCE_COPY[appearance])}", AppearanceAction(this)),
            control("${text(Copy.ANALYTICS)}   ${text(if (analytics.enabled) Copy.ANALYTICS_ON else Copy.ANALYTICS_OFF)}", AnalyticsAction(this)),
        )
        controls.forEach { page.addView(it, LinearLayout.LayoutParams(dp(460), WRAP_CONTENT).apply { bottomMargin = dp(10) }) }
        connectVertically(controls)
    }

    /** Rebuilds every view in the current language and colours, back on the settings page. */
    private fun rebuild(focus: Int) {
        build()
        // Rebuilding returns to the explore hub's settings shelf whichever shelf was showing
        // before.
        showHub("explore", "settings")
        // The settings controls are the page's last three views.
        page.getChildAt(page.childCount - 3 + focus).requestFocus()
    }

    /** Moves to the next of the languages; every text and shelf follows. */
    fun changeLanguage() {
        val keys = languages.keys.toList()
        // Steps through the keys in map order and wraps: with three languages and the current one
        // at index 2, (2 + 1) % 3 gives index 0.
        locale = keys[(keys.indexOf(locale) + 1) % keys.size]
        settings.edit().putString("language", locale).apply()
        rebuild(0)
    }

    /** Steps system, light and dark; the colours follow. */
    fun changeAppearance() {
        val current = APPEARANCES.indexOf(settings.getString("appearance", "dark"))
        // An unknown stored value gives index -1, and (-1 + 1) % 3 stores "system"; "dark" at
        // index 2 wraps to "system" as well.
        settings.edit().putString("appearance", APPEARANCES[(current + 1) % APPEARANCES.size]).apply()
        rebuild(1)
    }

    /** Opens the consent panel for usage statistics. */
    fun changeAnalytics() = openOverlay(
        label(text(Copy.ANALYTICS), 26f, bold = true),
        label(text(if (analytics.enabled) Copy.ANALYTICS_ON else Copy.ANALYTICS_OFF), 18f, Palette.accent),
        label(text(Copy.ANALYTICS_DETAILS), 16f, Palette.secondary).apply { maxWidth = dp(520) },
        control(text(Copy.ANALYTICS_ENABLE)) { analytics.changeConsent(true); rebuild(2) },
        control(text(Copy.ANALYTICS_DISABLE)) { analytics.changeConsent(false); rebuild(2) },
    )

    private fun showChapters(book: Entry) {
        val library = library ?: return
        val chapters = library.chapters(book)
        // Back from the chapter list returns to the shelf it was opened from.
        up = { showShelf(shelf) }
        page.removeAllViews()
        page.addView(label(text(Copy.CONTENTS), 17f, Palette.secondary))
        page.addView(label(book.title, 30f, bold = true).apply { setPadding(0, 0, 0, dp(10)) })
        val back = control(text(Copy.BACK)) { showShelf(shelf) }
        page.addView(panel(true).apply {
            addView(back, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
            addView(saveControl(book))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        // Each chapter opens with its book and the full chapter list, so the reader can step to
        // neighbours and return here.
        page.addView(entries(chapters, true, Copy.EMPTY) { showReader(chapters[it], book, chapters) }.also { it.requestFocus() }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        analytics.screen(TvScreen.CHAPTERS)
    }

    private fun showReader(entry: Entry, book: Entry? = null, chapters: List<Entry> = emptyList()) {
        val library = library ?: return
        val info = library.readingInfo(entry)
        article = entry
        reading = info
        blocks = readingBlocks(library.body(entry), info.publication)
        blockViews.clear()
        inView = 0
        // Back from a chapter returns to its book's chapter list; from anything else it returns to
        // the shelf.
        up = { if (book != null) showChapters(book) else showShelf(shelf) }
        page.removeAllViews()
        val figures = blocks.filterIsInstance<Block.Figure>()
        // Indexes into blocks are kept, since jumpTo scrolls by block index.
        val headings = blocks.withIndex().filter { (_, block) -> block is Block.Text && block.kind == Block.Kind.HEADING }
        // position is -1 for entries outside a book, where chapters is empty and the stepping
        // controls are not built.
        val position = chapters.indexOf(entry)
        val controls = buildList {
            add(control(text(Copy.BACK)) { up?.invoke() })
            // Only top-level entries can be saved, not chapters.
            if (entry.parent.isEmpty()) add(saveControl(entry))
            if (book != null) {
                // Previous is disabled on the first chapter and Next on the last, so the index
                // stays in range.
                add(control(text(Copy.PREVIOUS)) { showReader(chapters[position - 1], book, chapters) }.apply { isEnabled = position > 0 })
                add(control(text(Copy.NEXT)) { showReader(chapters[position + 1], book, chapters) }.apply { isEnabled = position < chapters.lastIndex })
                add(control(text(Copy.CONTENTS)) { showChapters(book) })
            }
            add(control(text(Copy.FONT)) { stepTextSize() })
            if (headings.isNotEmpty()) add(control(text(Copy.ARTICLE_CONTENTS)) {
                openOverlay(*headings.map { (index, block) -> control((block as Block.Text).value.toString()) { closeOverlay(); jumpTo(index) } }.toTypedArray())
            })
            if (figures.isNotEmpty()) add(control(text(Copy.FIGURES)) { showFigures(figures, 0) })
            add(control(text(Copy.MORE)) { showMore() })
        }
        page.addView(panel(true).apply {
            controls.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) }) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        val column = panel().apply { setPadding(dp(28), dp(20), dp(28), dp(20)) }
        val scroll = ScrollView(this).apply {
            id = View.generateViewId()
            isFocusable = true
            background = shape(Palette.readingSurface)
            addView(column)
            // inView is the first block whose bottom lies below the scroll offset. With bottoms
            // 100, 300 and 500 and a scroll of 250, it is 1; when none qualifies, -1 is raised to
            // 0.
            setOnScrollChangeListener { _, _, y, _, _ -> inView = blockViews.indexOfFirst { it.bottom > y }.coerceAtLeast(0) }
        }
        // Down from any control in the row leads into the article.
        controls.forEach { it.nextFocusDownId = scroll.id }
        column.addView(label(entry.title, 28f, bold = true))
        column.addView(label(metaLine(entry), 15f, Palette.secondary).apply { setPadding(0, dp(4), 0, dp(18)) })
        // The note appears only when the article is Chinese and the interface is not.
        if (info.language == "zh" && locale != "zh") column.addView(label(text(Copy.CHINESE), 15f, Palette.reflection, bold = true).apply { setPadding(0, 0, 0, dp(14)) })
        // The stored index is clamped, so a value outside the table cannot index past it.
        val size = TEXT_SIZES[settings.getInt("text-size", 0).coerceIn(TEXT_SIZES.indices)]
        blocks.forEach { block ->
            val view = when (block) {
                is Block.Text -> readerText(block, size).apply {
                    // Only blocks with links take focus, and a click follows them.
                    if (block.links.isNotEmpty()) {
                        isFocusable = true
                        foreground = focusRing()
                        setOnClickListener { follow(block.links) }
                    }
                }
                is Block.Figure -> figureView(block) { showFigures(figures, figures.indexOf(block)) }
            }
            column.addView(view)
            blockViews += view
        }
        column.addView(control(text(Copy.BACK_TO_TOP)) {
            scroll.scrollTo(0, 0)
            // Back to top also moves focus to the first control, the reader's Back.
            controls.first().requestFocus()
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        page.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        page.addView(label(text(Copy.READ_HINT), 14f, Palette.secondary).apply { setPadding(0, dp(8), 0, 0) })
        scroll.requestFocus()
        analytics.screen(TvScreen.ARTICLE)
        PublicArticle.from(entry, info)?.let(analytics::article)
    }

    private fun focusRing() = StateListDrawable().apply {
        // Only the focused state has a drawable, so the ring shows while the view has focus.
        addState(intArrayOf(android.R.attr.state_focused), shape(Color.TRANSPARENT, Palette.focus, 2))
    }

    private fun figureView(figure: Block.Figure, open: () -> Unit) = panel().apply {
        val image = ImageView(context).apply { adjustViewBounds = true; maxHeight = dp(320) }
        addView(image, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        if (figure.caption.isNotBlank()) addView(label(figure.caption, 15f, Palette.secondary))
        isFocusable = true
        foreground = focusRing()
        setPadding(0, 0, 0, dp(17))
        setOnClickListener { open() }
        // The image arrives later. On failure the missing text is put at index 0, above the empty
        // image.
        loader.load(figure) { drawable ->
            if (drawable != null) image.setImageDrawable(drawable)
            else addView(label(text(Copy.FIGURE_MISSING), 15f, Palette.secondary), 0)
        }
    }

    private fun stepTextSize() {
        // Cycles through the four sizes and wraps: from index 3 it returns to 0, 21 sp.
        val next = (settings.getInt("text-size", 0) + 1) % TEXT_SIZES.size
        settings.edit().putInt("text-size", next).apply()
        blocks.forEachIndexed { index, block ->
            if (block is Block.Text) (blockViews[index] as TextView).textSize = TEXT_SIZES[next] + if (block.kind == Block.Kind.HEADING) 3f else 0f
        }
    }

    /** An in-page link jumps to the block holding its anchor; an official link goes to the phone. */
    private fun follow(links: List<TextLink>) {
        // The first link whose target starts with "#" supplies the anchor, without the "#".
        val anchor = links.firstOrNull { it.target.startsWith("#") }?.target?.removePrefix("#")
        // With no in-page link, the first link is shown as a phone code.
        if (anchor == null) return showQr(links.first().target)
        // An anchor that no text block holds does nothing.
        blocks.indexOfFirst { it is Block.Text && anchor in it.anchors }.takeIf { it >= 0 }?.let(::jumpTo)
    }

    private fun jumpTo(index: Int) {
        val target = blockViews[index]
        (target.parent.parent as ScrollView).scrollTo(0, target.top)
        inView = index
        if (target.isFocusable) target.requestFocus()
    }

    /** The web anchor of the block in view, or of the nearest one above it. */
    private fun anchorInView() = blocks.take(inView + 1).filterIsInstance<Block.Text>().lastOrNull { it.webAnchor != null }?.webAnchor

    private fun showMore() {
        val entry = article ?: return
        val info = reading ?: return
        // Hidden until the link is copied, then shown inside the same panel.
        val status = label(text(Copy.LINK_COPIED), 16f, Palette.accent).apply { visibility = View.GONE }
        val items = mutableListOf<View>(label(entry.title, 22f, bold = true))
        items += control(text(Copy.COPY_LINK)) {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(entry.title, entry.url))
            status.visibility = View.VISIBLE
        }
        items += status
        // The phone link points at the block in view when readingAddress can build one; otherwise
        // it is the plain article address.
        items += control(text(Copy.OPEN_ON_PHONE)) { showQr(readingAddress(entry.url, anchorInView()) ?: entry.url) }
        info.original?.let { items += control(text(Copy.ORIGINAL)) { showQr(it) } }
        info.resources?.let { items += control(text(Copy.PHONE_RESOURCES)) { showQr(it) } }
        // Folding gathers each group's attachments into a list, giving a map from a key whose
        // first part is a language code to those attachments.
        val groups = AttachmentGrouping(info.publication?.attachments.orEmpty()).fold(emptyList<PublishedAttachment>()) { group, item -> group + item }
        groups.forEach { (key, attachments) ->
            items += label("${languages[key.first]} · ${key.second}", 15f, Palette.secondary).apply { setPadding(0, dp(8), 0, 0) }
            attachments.forEach { attachment ->
                val title = if (attachment.kind == "drawio") {
                    // A missing diagram name is left out, so the title still reads cleanly.
                    listOfNotNull(text(Copy.PHONE_DRAWIO), attachment.diagramName, text(Copy.DRAWIO_PAGES).format(attachment.pageCount)).joinToString(" · ")
                } else text(Copy.PHONE_MARKDOWN)
                items += control(title) { showQr(attachment.file.url) }
            }
        }
        openOverlay(*items.toTypedArray())
    }

    private fun showQr(address: String) = openOverlay(
        ImageView(this).apply { setImageBitmap(phoneQR(address, dp(220))) },
        label(text(Copy.PHONE_SCAN), 18f, bold = true),
        label(address, 14f, Palette.secondary).apply { maxWidth = dp(520) },
        control(text(Copy.BACK)) { closeOverlay() },
    )

    private fun showFigures(figures: List<Block.Figure>, start: Int) {
        // One layer holds the viewer; show() replaces its contents for each figure, so stepping
        // between figures never stacks panels.
        val layer = FrameLayout(this).apply { setBackgroundColor(Palette.background) }
        fun show(index: Int) {
            val figure = figures[index]
            val image = FigureViewport(this)
            val zoomHint = label(text(Copy.ZOOM_HINT), 15f, Palette.secondary)
            val fit = FigureFitAction(image, zoomHint)
            val missing = label(text(Copy.FIGURE_MISSING), 20f, Palette.secondary).apply { visibility = View.GONE }
            fun zoom() {
                image.zoom()
                if (image.zoomed) zoomHint.setTextColor(Palette.accent)
            }
            // Centre or Enter zooms; the arrows pan, and any other key is left unhandled.
            image.onDirection { key ->
                when (key) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { zoom(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> image.pan(-1, 0)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> image.pan(1, 0)
                    KeyEvent.KEYCODE_DPAD_UP -> image.pan(0, -1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> image.pan(0, 1)
                    else -> false
                }
            }
            // The phone control exists only when the figure has a source, and listOfNotNull drops
            // it otherwise.
            val controls = listOfNotNull(
                control(text(Copy.PREV_FIGURE)) { show(index - 1) }.apply { isEnabled = index > 0 },
                control(text(Copy.NEXT_FIGURE)) { show(index + 1) }.apply { isEnabled = index < figures.lastIndex },
                control(text(Copy.ZOOM)) { zoom() },
                control(text(Copy.FIT)) { fit() },
                figure.source?.let { source -> control(text(Copy.PHONE_FIGURE)) { showQr(source) } },
                control(text(Copy.BACK)) { closeOverlay() },
            )
            // Up from any control returns to the image.
            controls.forEach { it.nextFocusUpId = image.id }
            // Updated for each figure, so Back fits the figure that is showing.
            fitFigure = fit
            layer.removeAllViews()
            layer.addView(panel().apply {
                setPadding(dp(32), dp(20), dp(32), dp(16))
                addView(FrameLayout(context).apply {
                    addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    addView(missing, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
                }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(label(figure.caption, 17f).apply { setPadding(0, dp(10), 0, 0) })
                addView(zoomHint)
                addView(panel(true).apply {
                    controls.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) }) }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            image.requestFocus()
            // When the first load fails, the missing text shows until the original arrives.
            loader.load(figure) { drawable -> if (drawable != null) image.setImageDrawable(drawable) else missing.visibility = View.VISIBLE }
            // A published figure then swaps in its rendered original.
            loader.loadOriginal(figure) { drawable ->
                if (drawable != null) {
                    image.setImageDrawable(drawable)
                    missing.visibility = View.GONE
                }
            }
        }
        // The layer joins the stack before show() moves focus into it, so addOverlay records the
        // focus from the reader.
        addOverlay(layer)
        // Marking the layer as the viewer makes Back try to fit before closing.
        viewer = layer
        show(start)
        analytics.screen(TvScreen.FIGURES)
    }

    /** A panel of views stacked over the screen; Back closes it. */
    private fun openOverlay(vararg views: View) {
        val box = panel().apply {
            background = shape(Palette.panel, Palette.line)
            setPadding(dp(28), dp(22), dp(28), dp(22))
            views.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }) }
        }
        // Only focusable views take part in focus moves, so labels are skipped.
        connectVertically(views.filter { it.isFocusable })
        addOverlay(FrameLayout(this).apply {
            setBackgroundColor(0xCC000000.toInt())
            // The box sits in a scroll view so that a tall panel, such as a long list of headings,
            // can still be reached.
            addView(ScrollView(context).apply { isFocusable = false; addView(box) }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        })
        // Runs after addOverlay, which has already recorded the view that had focus before the
        // panel.
        views.firstOrNull { it.isFocusable }?.requestFocus()
    }

    private fun addOverlay(layer: ViewGroup) {
        // findFocus runs before the layer is added, so it records the focus from under the new
        // panel.
        overlays += layer to root.findFocus()
        root.addView(layer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Focus stays inside the top panel while it is open.
        content.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Every lower panel is blocked too, so only the newest one can take focus.
        overlays.dropLast(1).forEach { (view, _) -> view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS }
    }

    private fun closeOverlay() {
        // With an empty stack this does nothing.
        val (layer, focus) = overlays.removeLastOrNull() ?: return
        if (layer === viewer) viewer = null
        root.removeView(layer)
        val below = overlays.lastOrNull()?.first ?: content
        // The layer below, or the main content when none is left, can take focus again.
        below.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Focus returns to the view recorded when the panel opened; when none was recorded, focus
        // stays where it is.
        focus?.requestFocus()
    }

    /** A row of a list: title, summary, and section · category · date; chapters carry their number. */
    inner class EntryRow : LinearLayout(this@MainActivity) {
        private val title = label("", 21f, bold = true)
        private val summary = label("", 16f, Palette.secondary)
        private val meta = label("", 14f, Palette.secondary)

        init {
            orientation = VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(12))
            addView(title)
            addView(summary)
            addView(meta)
        }

        fun bind(entry: Entry, number: Int?) {
            // A number prefixes chapter titles, for example "3. Title".
            title.text = if (number != null) "$number. ${entry.title}" else entry.title
            summary.text = entry.summary
            // A blank summary hides its line, leaving no gap in the row.
            summary.visibility = if (entry.summary.isBlank()) GONE else VISIBLE
            meta.text = metaLine(entry)
        }
    }

    private companion object {
        /**
         * Insertion order sets the rail order, and the first shelf of each hub is the one showHub
         * opens by default.
         */
        val HUBS = linkedMapOf(
            "discover" to listOf("discover", "meditation"),
            "research" to listOf("research", "journal", "papers", "books"),
            "blog" to listOf("blog", "reading"),
            "ai" to listOf("ai"),
            "explore" to listOf("saved", "search", "settings"),
        )
        /**
         * Every hub key needs a deck here, since showShelf reads it with getValue, which throws on
         * a missing key.
         */
        val DECKS = mapOf(
            "discover" to Copy.DISCOVER_DECK, "research" to Copy.RESEARCH_DECK, "blog" to Copy.UPDATES_DECK,
            "ai" to Copy.AI_DECK, "explore" to Copy.EXPLORE_DECK,
        )
        val APPEARANCES = listOf("system", "light", "dark")
        /**
         * Parallel to APPEARANCES by index: entry i labels appearance i.
         */
        val APPEARANCE_COPY = listOf(Copy.SYSTEM, Copy.LIGHT, Copy.DARK)
        /**
         * Indexed by the stored "text-size" value; headings add 3 sp to the size chosen.
         */
        val TEXT_SIZES = listOf(21f, 24f, 27f, 31f)
    }
}
