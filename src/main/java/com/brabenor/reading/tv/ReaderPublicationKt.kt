@file:JvmName("ReaderPublicationKt")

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

import org.xmlpull.v1.XmlPullParser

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
    // Only a document whose root element is svg in the SVG namespace is rendered.
    if (parser.nextTag() != XmlPullParser.START_TAG ||
      parser.name != "svg" || parser.namespace != "http://www.w3.org/2000/svg") {
      return@runCatching null
    }
    val svg = SVG.getFromString(text)
    val aspectRatio = svg.documentAspectRatio
    if (!aspectRatio.isFinite() || aspectRatio <= 0f) return@runCatching null
    val fit = maxSide.toFloat()
    // The long side equals maxSide. With maxSide 1000: aspect 2 gives 1000x500, and aspect 0.5
    // gives 500x1000.
    val width =
      (fit * min(1f, aspectRatio)).roundToInt().coerceAtLeast(1)
    val height =
      (fit * min(1f, 1f / aspectRatio)).roundToInt().coerceAtLeast(1)
    // This must run before the size is overwritten. Without a viewBox, the new width and height
    // would crop the drawing instead of scaling it.
    if (svg.documentViewBox == null &&
      svg.documentWidth > 0f && svg.documentHeight > 0f
    ) {
      svg.setDocumentViewBox(0f, 0f, svg.documentWidth, svg.documentHeight)
    }
    svg.documentWidth = width.toFloat()
    svg.documentHeight = height.toFloat()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      // Transparent areas come out white rather than black.
      drawColor(Color.WHITE)
      svg.renderToCanvas(this, RectF(0f, 0f, width.toFloat(), height.toFloat()))
    }
    bitmap
  }.getOrNull()
}
