/*
 * Shows one of three remote web pages, chosen by intent extras, in a full-screen WebView with a
 * loading spinner, a failure panel with a retry control and a corner close button for TV remotes.
 * onCreate reads the locale and destination, builds the URL and the views, then calls
 * loadDestination, which starts the page load and a 60-second timeout. WebView callbacks then
 * either call finishLoading, which cancels the timeout, hides the spinner and injects page
 * scripts, or call showError. The shared `failed` flag is set only by showError and cleared only
 * by loadDestination, and it gates the page callbacks and Back handling.
 */
package com.brabenor.reading.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.ByteArrayInputStream

class DashboardActivity : Activity() {
    /**
     * Overwritten in onCreate before any view or URL reads it.
     */
    private var destination = Destination.DASHBOARD
    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var failure: LinearLayout
    private lateinit var retry: TextView
    private lateinit var exit: Button
    private lateinit var spinner: ProgressBar
    private lateinit var url: String
    private lateinit var locale: String
    /**
     * Read from assets on the first skills-page callback, then reused; it may be injected twice
     * per load, once at first paint and once at finish.
     */
    private val skillsRemote by lazy {
        assets.open("skills-remote.js").bufferedReader().use { it.readText() }
    }
    /**
     * True while the failure panel is shown, so late page callbacks cannot hide it or inject
     * scripts.
     */
    private var failed = false
    /**
     * Posted on root by loadDestination and cancelled by finishLoading or onDestroy, so it fires
     * only if no trusted page paints within the delay.
     */
    private val timeout = Runnable { showError("Page timed out before first paint") }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A missing locale, or one not in `languages`, falls back to "zh".
        locale = intent.getStringExtra(LOCALE)?.takeIf { it in languages } ?: "zh"
        // A missing or unknown destination string opens the dashboard.
        destination = when (intent.getStringExtra(DESTINATION)) {
            "skills" -> Destination.SKILLS
            "search" -> Destination.SEARCH
            else -> Destination.DASHBOARD
        }
        // Set before any Palette colour is read below, so every view is built in the chosen
        // appearance; a missing preference counts as "dark".
        Palette.dark = tvAppearanceIsDark(getSharedPreferences("wy-tv", MODE_PRIVATE).getString("appearance", "dark"))
        // Must follow the locale and destination assignments because destinationUrl reads both.
        url = destinationUrl()
        root = FrameLayout(this).apply { setBackgroundColor(Palette.background) }
        web = WebView(this).apply {
            id = View.generateViewId()
            setBackgroundColor(Palette.background)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = destination == Destination.DASHBOARD
            isFocusableInTouchMode = true
            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView load: either a top-level GET was handed to
                // SkillManualActivity, or the URL fails trusted(), so an http link is blocked.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    (request.isForMainFrame && request.method == "GET" && openSkillManual(request.url)) || !trusted(request.url)

                // Answers analytics requests with an empty body so they never reach the network.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val host = request.url.host.orEmpty()
                    return if (host == "hm.baidu.com" || webAnalyticsHosts.any { host == it || host.endsWith(".$it") }) {
                        WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                    } else null
                }
                // First paint of a trusted page ends the loading state; the screen is reported
                // each time this fires while not failed.
                override fun onPageCommitVisible(view: WebView, url: String) {
                    if (!failed && Uri.parse(url).let(::trusted)) {
                        finishLoading()
                        if (destination == Destination.SKILLS) view.evaluateJavascript(skillsRemote, null)
                        (application as TvApplication).analytics.screen(when (destination) {
                            Destination.DASHBOARD -> TvScreen.DASHBOARD
                            Destination.SKILLS -> TvScreen.SKILLS
                            Destination.SEARCH -> TvScreen.SEARCH
                        })
                    }
                }
                // Repeats finishLoading, which does no harm when first paint already ran; the
                // dashboard layout script runs only once the page has finished loading.
                override fun onPageFinished(view: WebView, url: String) {
                    if (!failed && Uri.parse(url).let(::trusted)) {
                        finishLoading()
                        if (destination == Destination.DASHBOARD) view.evaluateJavascript(TV_LAYOUT, null)
                        else if (destination == Destination.SKILLS) view.evaluateJavascript(skillsRemote, null)
                    }
                }
                // Only main-frame failures show the panel; failed images or scripts are ignored.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) showError("WebView error ${error.errorCode}")
                }
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                    if (request.isForMainFrame) showError("Dashboard HTTP ${response.statusCode}")
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
            // Pages other than the dashboard keep a bottom strip clear of web content.
            if (destination != Destination.DASHBOARD) bottomMargin = dp(84)
        })
        spinner = ProgressBar(this).apply {
            contentDescription = when (destination) {
                Destination.DASHBOARD -> Copy.DASHBOARD
                Destination.SKILLS -> Copy.SKILLS
                Destination.SEARCH -> Copy.SEARCH
            }.text(locale)
            indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        }
        root.addView(spinner, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER))
        // Retry reruns the whole load, resetting `failed`, the timeout and focus.
        retry = control(Copy.RETRY.text(locale)) { loadDestination() }
        failure = panel().apply {
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = shape(Palette.panel, Palette.line)
            val failureText = if (destination == Destination.DASHBOARD) Copy.DASHBOARD_ERROR else Copy.ERROR
            addView(label(failureText.text(locale), 20f).apply {
                gravity = Gravity.CENTER
                setPadding(0,0,0,dp(16))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(retry)
        }
        root.addView(failure, FrameLayout.LayoutParams(
            dp(resources.configuration.screenWidthDp.coerceIn(280, 450) - 32), -2, Gravity.CENTER))
        exit = control("×", this::finish).apply {
            textSize = 28f
            setPadding(0, 0, 0, 0)
            contentDescription = Copy.BACK.text(locale)
            alpha = .88f
            // The focus links let the D-pad reach the close button from the page or the retry
            // control. loadDestination and showError move the button's left link between the web
            // view and retry.
            nextFocusLeftId = web.id
            setOnFocusChangeListener { _, focused -> alpha = if (focused) 1f else .88f }
        }
        web.nextFocusRightId = exit.id
        retry.nextFocusRightId = exit.id
        root.addView(exit, FrameLayout.LayoutParams(dp(64), dp(56), Gravity.BOTTOM or Gravity.END).apply {
            // The end margin is 3.5% of the width, clamped to 16..44dp; for example, 960 × .035 =
            // 33.6, which becomes 33dp. The bottom margin is 4% of the height, clamped to
            // 16..32dp; for example, 540 gives 21dp.
            marginEnd = dp((resources.configuration.screenWidthDp * .035f).toInt().coerceIn(16, 44))
            bottomMargin = dp((resources.configuration.screenHeightDp * .04f).toInt().coerceIn(16, 32))
        })
        setContentView(root)
        hideSystemBars()
        loadDestination()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars are hidden again whenever the window regains focus.
        if (hasFocus) hideSystemBars()
    }

    @Deprecated("Uses classic Back dispatch for compatibility with TV remotes.")
    override fun onBackPressed() {
        // Back closes the activity on the dashboard, on the failure panel or when the page has no
        // history; otherwise it steps back in the web history.
        if (destination == Destination.DASHBOARD || failed || !web.canGoBack()) finish() else web.goBack()
    }

    // On the skills page, remote select keys are delivered to the page as Enter.
    override fun dispatchKeyEvent(event: KeyEvent) =
        if (destination == Destination.SKILLS && web.hasFocus() && event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_NUMPAD_ENTER)) super.dispatchKeyEvent(KeyEvent(event.downTime, event.eventTime, event.action, KeyEvent.KEYCODE_ENTER, event.repeatCount, event.metaState, event.deviceId, event.scanCode, event.flags, event.source))
        else super.dispatchKeyEvent(event)

    override fun onDestroy() {
        // Cancelling the timeout stops it from calling showError after destruction; the web view
        // is detached before it is destroyed.
        root.removeCallbacks(timeout)
        root.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    /**
     * Resets all loading state for a first load or a retry.
     */
    private fun loadDestination() {
        failed = false
        failure.visibility = View.GONE
        spinner.visibility = View.VISIBLE
        web.visibility = View.VISIBLE
        exit.nextFocusLeftId = web.id
        web.requestFocus()
        // Removing before posting leaves at most one pending timeout.
        root.removeCallbacks(timeout)
        root.postDelayed(timeout, 60_000L)
        web.loadUrl(url)
    }

    /**
     * Idempotent, so both page callbacks may call it.
     */
    private fun finishLoading() {
        root.removeCallbacks(timeout)
        spinner.visibility = View.GONE
    }

    private fun showError(reason: String) {
        // Runs once per load attempt, and not while the activity is closing.
        if (failed || isFinishing || isDestroyed) return
        Log.w("WYDashboard", reason)
        failed = true
        finishLoading()
        web.stopLoading()
        // INVISIBLE rather than GONE keeps the web view's layout space.
        web.visibility = View.INVISIBLE
        failure.visibility = View.VISIBLE
        exit.nextFocusLeftId = retry.id
        retry.requestFocus()
    }

    private fun destinationUrl(): String {
        val builder = Uri.Builder().scheme("https")
        when (destination) {
            Destination.DASHBOARD -> builder.authority(DASHBOARD_HOST).path(DASHBOARD_PATH).appendQueryParameter("ui", locale)
            Destination.SKILLS -> builder.authority(SITE_HOST).path("/$locale/skills/")
            Destination.SEARCH -> {
                builder.authority(SITE_HOST).path(SEARCH_PATH).appendQueryParameter("lang", locale)
                // Cut the query to 160 chars without leaving a dangling high surrogate.
                intent.getStringExtra(QUERY).orEmpty().trim().take(160).dropLastWhile(Char::isHighSurrogate)
                    .takeIf(String::isNotEmpty)?.let { builder.appendQueryParameter("q", it) }
            }
        }
        return builder.build().toString()
    }

    private fun openSkillManual(uri: Uri): Boolean {
        // Hands off only on the skills destination, passing the link and locale; returning true
        // keeps the WebView from loading it.
        if (destination != Destination.SKILLS || !isSkillManual(uri)) return false
        startActivity(Intent(this, SkillManualActivity::class.java).setData(uri).putExtra(LOCALE, locale))
        return true
    }

    // Only plain https pages of the current destination are allowed to load.
    private fun trusted(uri: Uri): Boolean {
        // Port -1 means no explicit port, so only an absent port or 443 passes; any user-info part
        // is rejected.
        if (uri.scheme != "https" || uri.userInfo != null || uri.port != -1 && uri.port != 443) return false
        val path = uri.path ?: return false
        // pathSegments are decoded, so an encoded slash or backslash inside a segment is caught
        // here, along with dot segments.
        if (uri.pathSegments.any { it == "." || it == ".." || '/' in it || '\\' in it }) return false
        return when (destination) {
            // The dashboard allows only its exact page or its index.html.
            Destination.DASHBOARD -> uri.host == DASHBOARD_HOST && (path == DASHBOARD_PATH || path == "${DASHBOARD_PATH}index.html")
            // Skills pages must stay under the current locale's skills path.
            Destination.SKILLS -> uri.host == SITE_HOST && (path == "/$locale/skills" || path.startsWith("/$locale/skills/"))
            // Search allows its own page, its index.html, or a path of at least three segments
            // starting with a known language and one of SEARCH_SECTIONS, such as /<lang>/papers/x.
            Destination.SEARCH -> uri.host == SITE_HOST && (path == SEARCH_PATH || path == SEARCH_PATH.dropLast(1) + "/index.html" || uri.pathSegments.let {
                it.size >= 3 && it[0] in languages && it[1] in SEARCH_SECTIONS
            })
        }
    }

    private enum class Destination { DASHBOARD, SKILLS, SEARCH }

    companion object {
        /**
         * Intent extra keys that callers use to pick the locale, destination and search query.
         */
        const val LOCALE = "dashboard-locale"
        const val DESTINATION = "official-web-destination"
        const val QUERY = "official-web-query"
        private const val DASHBOARD_HOST = "dashboard-site.example"
        private const val DASHBOARD_PATH = "/tools/wiser-platform-dashboard/"
        private const val SITE_HOST = "reading-site.example"
        private const val SEARCH_PATH = "/research-search/"
        private val SEARCH_SECTIONS = setOf("blog", "journal", "papers", "books", "meditation")
        private val webAnalyticsHosts = setOf("googletagmanager.com", "google-analytics.com", "analytics.google.com")
        /**
         * Hides the fullscreen and back controls, widens the viewport to 1200 when the window is
         * under 1100px wide, and pads the footer's right edge by 130px.
         */
        private const val TV_LAYOUT = """
            (() => {
                for (const item of document.querySelectorAll('#fullscreen-button, .back-entry')) {
                    item.style.display = 'none';
                }
                const viewport = document.querySelector('meta[name=viewport]');
                if (viewport && window.innerWidth < 1100) viewport.content = 'width=1200';
                const footer = document.querySelector('.screen-footer');
                if (footer) footer.style.paddingRight = '130px';
            })();
        """
    }
}
