/*
 * Checks whether a newer Android TV APK than the installed build is offered on a web page, and
 * builds a link to the localized download page. check fetches the page over HTTPS within limits on
 * size, content type and time, then passes the HTML to newerRelease. newerRelease reads the
 * release list from an embedded JSON script. It keeps only entries whose APK link also appears as
 * a download anchor in the platform card. versionParts and the List compareTo order versions
 * numerically by three parts, and officialApk reduces every link to a path on the origin host.
 */
package com.brabenor.reading.tv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.jsoup.Jsoup

internal object TvUpdate {
    private const val CARD = "platform-androidtv"
    private const val ORIGIN = "https://reader.example"
    private const val MAX_PAGE_BYTES = 1 * 1024 * 1024
    /**
     * Because officialApk uses matches, the whole path must fit, so only one file-name segment
     * under the fixed directory passes.
     */
    private val apkPath = Regex("/downloads/apps/android-tv/[A-Za-z0-9._-]+\\.apk")
    /**
     * Each part is 0 or up to nine digits with no leading zero, so toInt in versionParts cannot
     * overflow; "1.02.3" and "1.2" are rejected.
     */
    private val versionPattern = Regex(
        "(0|[1-9][0-9]{0,8})\\." +
            "(0|[1-9][0-9]{0,8})\\." +
            "(0|[1-9][0-9]{0,8})",
    )

    /**
     * versionCode is null only when the release entry has no versionCode key.
     */
    data class Release(val version: String, val versionCode: Long?)

    fun downloadPage(locale: String): String {
        // Unlisted locales such as "fr" fall back to "en"; the fragment targets the Android TV
        // card.
        val localized = locale.takeIf { it in setOf("zh", "en", "ja", "ko", "th", "vi", "id") } ?: "en"
        return "$ORIGIN/$localized/apps/#$CARD"
    }

    @Suppress("NestedBlockDepth")
    @Throws(IOException::class)
    fun check(installedVersion: String, installedCode: Long): Release? {
        // The release list is read from the zh page whatever the user's locale.
        val url = URL("$ORIGIN/zh/apps/")
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            // Redirects are not followed, so a redirect status fails the HTTP_OK check below and
            // yields null.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
            // contentLength is -1 when the header is absent, so this rejects only declared sizes;
            // the read loop enforces the limit for the rest.
            if (connection.contentLength > MAX_PAGE_BYTES) return null
            // Parameters such as a charset are cut off and the type is compared
            // case-insensitively; a missing header also returns null.
            if (connection.contentType?.substringBefore(';')?.trim()?.equals("text/html", true) != true) return null
            val html = connection.inputStream.use { stream ->
                val buffer = ByteArray(8 * 1024)
                val output = ByteArrayOutputStream()
                // Give up on pages that are too large or take too long to arrive.
                val deadline = System.nanoTime() + 6_000_000_000L
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // use is inline, so this return leaves check itself, and the stream is still
                    // closed.
                    if (output.size() + read > MAX_PAGE_BYTES) return null
                    if (System.nanoTime() > deadline) return null
                    output.write(buffer, 0, read)
                }
                // The body is decoded as UTF-8 regardless of any charset in Content-Type.
                output.toString(Charsets.UTF_8.name())
            }
            return newerRelease(html, installedVersion, installedCode)
        } finally {
            // Runs on every path, including the early null returns and a thrown IOException.
            connection.disconnect()
        }
    }

    @Suppress("ReturnCount")
    internal fun newerRelease(html: String, installedVersion: String, installedCode: Long): Release? {
        // An installed version not in x.y.z form means no update is ever reported.
        val installedParts = versionParts(installedVersion) ?: return null
        val document = Jsoup.parse(html)
        val card = document.selectFirst("article#$CARD[data-app-platform=androidtv]") ?: return null
        // A release counts only if its url resolves to one of these card paths.
        val cardTargets = card.select("a[download][href]")
            .mapNotNull { officialApk(it.attr("href")) }
            .toSet()
        val configElement = document.selectFirst("script#app-download-config[type=application/json]") ?: return null
        val config = configElement.data() ?: return null
        // Any JSON parse error or missing key is treated as no update.
        val releases =
            runCatching { JSONObject(config).getJSONObject("releases").getJSONArray("androidtv") }
                .getOrNull() ?: return null
        val candidates = (0 until releases.length()).mapNotNull { index ->
            val release = releases.optJSONObject(index) ?: return@mapNotNull null
            val target = officialApk(release.optString("url")) ?: return@mapNotNull null
            val version = release.optString("version")
            val parts = versionParts(version) ?: return@mapNotNull null
            // A versionCode that is present but non-numeric or outside 1..2,100,000,000 drops the
            // entry rather than becoming null.
            val code = if (release.has("versionCode")) {
                when (val parsed = release.optString("versionCode").toLongOrNull()) {
                    null -> return@mapNotNull null
                    in 1L..2_100_000_000L -> parsed

                    else -> return@mapNotNull null
                }
            } else {
                null
            }
            if (target !in cardTargets || release.optString("format") != "APK") return@mapNotNull null
            val aligned = parts.compareTo(installedParts)
            // With a code, the entry needs a higher code and a version not lower: against
            // installed 1.2.3 code 40, entry 1.2.3 code 41 passes and 1.2.2 code 41 fails. Without
            // a code, the version must be strictly higher.
            if ((if (code != null) code > installedCode && aligned >= 0 else aligned > 0).not()) return@mapNotNull null
            Release(version, code)
        }
        // The highest version wins, and ties go to the larger versionCode with null counted as 0.
        // checkNotNull cannot fail because every candidate already parsed.
        return candidates.maxWithOrNull { first, second ->
            val firstParts = checkNotNull(versionParts(first.version))
            val secondParts = checkNotNull(versionParts(second.version))
            firstParts.compareTo(secondParts).takeIf { it != 0 }
                ?: (first.versionCode ?: 0L).compareTo(second.versionCode ?: 0L)
        }
    }

    private fun versionParts(version: String): List<Int>? {
        val match = versionPattern.matchEntire(version) ?: return null
        // drop(1) removes the whole-match group, leaving the three numeric parts.
        return match.groupValues.drop(1).map(String::toInt)
    }

    /**
     * Returns the first nonzero pairwise comparison; zip stops at the shorter list, but
     * versionParts always yields three parts.
     */
    private fun List<Int>.compareTo(other: List<Int>): Int = zip(other).firstNotNullOfOrNull { (left, right) ->
        left.compareTo(right).takeIf { it != 0 }
    } ?: 0

    @Suppress("ReturnCount")
    private fun officialApk(value: String): String? {
        // Relative hrefs resolve against ORIGIN, while absolute ones keep their own host and must
        // pass the checks below; malformed input gives null.
        val resolved = runCatching { URI(ORIGIN).resolve(value) }.getOrNull() ?: return null
        // rawPath keeps percent escapes, so encoded characters fail the path pattern.
        val path = resolved.rawPath ?: return null
        return path.takeIf {
            resolved.scheme == "https" &&
                resolved.rawAuthority == "reader.example" &&
                resolved.rawQuery == null &&
                resolved.rawFragment == null &&
                apkPath.matches(it)
        }
    }
}
