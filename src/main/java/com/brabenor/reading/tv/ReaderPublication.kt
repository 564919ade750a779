/*
 * Parses a publication manifest into figures, each an SVG original plus a JPEG preview, and
 * downloadable attachments, dropping any entry that fails validation instead of failing the whole
 * parse. Only unparseable JSON or a bad top-level version yields null. renderPublishedSvg
 * separately turns SVG bytes into a white-backed bitmap whose longer side equals maxSide.
 */
package com.brabenor.reading.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.Xml

import com.caverock.androidsvg.SVG

import java.io.StringReader

import kotlin.math.min
import kotlin.math.roundToInt

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

data class ReaderPublication(
  val version: String,
  val figures: Map<String, PublishedFigure>,
  val attachments: List<PublishedAttachment>
) {
  companion object {
    /**
     * This accepts dotted numbers like 2.1 or V1.2.3, R followed by digits, or a four-two-two
     * digit dashed form, and Regex.matches requires the whole string to match.
     */
    private val edition = Regex("""(?:V?\d+(?:\.\d+){1,2}|R\d+|\d{4}-\d{2}-\d{2})""")
    private val locales = setOf("zh", "en", "ja", "ko", "th", "vi", "id")

    fun parse(raw: String, actualLocale: String): ReaderPublication? {
      val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
      val version =
        root.optString("version").takeIf(edition::matches) ?: return null
      val figuresJson = root.optJSONArray("figures")
      val figures =
        buildMap {
          for (index in 0 until (figuresJson?.length() ?: 0)) {
            val item = figuresJson?.optJSONObject(index) ?: continue
            val original =
              PublishedFile.from(
                item.optJSONObject("original"),
                "image/svg+xml"
              ) ?: continue
            val preview = PublishedFile.from(item.optJSONObject("preview"), "image/jpeg")
              ?: continue
            // A missing id becomes the empty-string key, and a repeated id overwrites the earlier
            // figure.
            put(item.optString("id"), PublishedFigure(original, preview))
          }
        }

      val attachmentsJson = root.optJSONArray("attachments")
      val attachments =
        buildList {
          for (index in 0 until (attachmentsJson?.length() ?: 0)) {
            val item = attachmentsJson?.optJSONObject(index) ?: continue
            val kind = item.optString("kind")
            val mime =
              when (kind) {
                "drawio" -> "application/vnd.jgraph.mxfile"
                "markdown" -> "text/markdown"
                else -> continue
              }
            val permissions = item.optJSONObject("permissions") ?: continue
            // edit must be present as a real boolean, but only download set to true admits the
            // attachment.
            if (permissions.opt("edit") !is Boolean) continue
            if (permissions.opt("download") != true) continue
            val locale = item.optString("locale").takeIf(locales::contains) ?: continue
            // Markdown must match the viewer's locale and equal the manifest version, while drawio
            // may carry any listed locale and any valid version.
            if (
              kind == "markdown" &&
              (locale != actualLocale ||
                item.optString("version").takeIf(edition::matches) != version)
            ) {
              continue
            }
            add(
              PublishedAttachment(
                kind = kind,
                file = PublishedFile.from(item, mime) ?: continue,
                editable = permissions.optBoolean("edit"),
                locale = locale,
                version =
                  item.optString("version").takeIf(edition::matches) ?: continue,
                diagramName = item.optString("diagramName").trim().ifEmpty { null },
                pageCount = item.optInt("pageCount")
              )
            )
          }
        }
      return ReaderPublication(version, figures, attachments)
    }
  }
}

fun renderPublishedSvg(data: ByteArray, maxSide: Int): Bitmap? {
  return runCatching {
    // Invalid UTF-8 throws here, and runCatching turns that into null.
    val text = data.decodeToString(throwOnInvalidSequence = true)
    // Documents with DTDs or entity declarations are refused outright.
    if (text.contains("<!DOCTYPE", ignoreCase = true) ||
      text.contains("<!ENTITY", ignoreCase = true)) return@runCatching null
    val parser = Xml.newPullParser().apply {
      setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
      setInput(StringReader(text))
    }
    // With namespace processing on, a root lacking the SVG namespace, such as a bare svg element,
    // is refused.
    if (parser.nextTag() != XmlPullParser.START_TAG ||
      parser.name != "svg" || parser.namespace != "http://www.w3.org/2000/svg") {
      return@runCatching null
    }
    val svg = SVG.getFromString(text)
    val aspectRatio = svg.documentAspectRatio
    if (!aspectRatio.isFinite() || aspectRatio <= 0f) return@runCatching null
    val fit = maxSide.toFloat()
    // The longer side becomes maxSide: an aspect of 2 with maxSide 400 gives 400 by 200, and an
    // aspect of 0.5 gives 200 by 400.
    val width =
      (fit * min(1f, aspectRatio)).roundToInt().coerceAtLeast(1)
    val height =
      (fit * min(1f, 1f / aspectRatio)).roundToInt().coerceAtLeast(1)
    // A viewBox built from the original size lets the drawing scale to the new width and height
    // set below.
    if (svg.documentViewBox == null &&
      svg.documentWidth > 0f && svg.documentHeight > 0f
    ) {
      svg.setDocumentViewBox(0f, 0f, svg.documentWidth, svg.documentHeight)
    }
    svg.documentWidth = width.toFloat()
    svg.documentHeight = height.toFloat()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      // The white fill goes first because any area the SVG leaves undrawn would otherwise stay
      // transparent in the ARGB bitmap.
      drawColor(Color.WHITE)
      svg.renderToCanvas(this, RectF(0f, 0f, width.toFloat(), height.toFloat()))
    }
    bitmap
  }.getOrNull()
}
