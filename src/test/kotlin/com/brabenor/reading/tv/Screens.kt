package com.brabenor.reading.tv

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.time.Duration

/** Starts the launcher's activity as the launcher does: the MAIN/LAUNCHER intent from the manifest. */
fun launch(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // A TV has no touch screen: the remote's focus shows.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    // The opening's fail-safe removes it after 1.9 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return activity
}

/** Starts the app and waits for the library's first shelf. */
fun started(locale: String = "zh"): Activity = launch().also { activity -> settle { activity.shows(Copy.FEATURED.text(locale)) } }

/** A GET request of the page's main frame, or of a resource in it, as a WebView hands it on. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Runs the main looper until the condition holds, while background work goes on. */
fun settle(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
}

fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

/** The texts that show, in drawing order. */
fun View.texts(): List<String> = views().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

fun Activity.root(): View = window.decorView

fun Activity.shows(text: String) = root().texts().any { it == text }

/** The topmost shown view with this exact text. */
fun Activity.find(text: String): View = root().views().last { it.isShown && it is TextView && it.text.toString() == text }

fun Activity.click(text: String) {
    check(find(text).performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.list(): ListView = root().views().last { it.isShown && it is ListView } as ListView

/** Opens the shown list's entry with this title, as OK on it does. */
fun Activity.openItem(title: String) {
    val list = list()
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Entry).title == title }
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.listed(): List<String> = list().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as Entry).title } }

fun preferences(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("wy-tv", 0)
