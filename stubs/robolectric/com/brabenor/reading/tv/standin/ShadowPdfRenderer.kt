// Stand-in for android.graphics.pdf.PdfRenderer, which renders nothing under Robolectric: shadows
// that robolectric.properties registers for the tests and the start. It reads the page count and
// each page's size (MediaBox, in points) from the PDF itself and paints a page plain white.
package com.brabenor.reading.tv.standin

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    internal var sizes = emptyList<Pair<Int, Int>>()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF")
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        val inherited = box.find(text)
        // Each page object gives its own MediaBox, or the one that its page tree holds.
        sizes = Regex("""obj\s*<<(.*?)>>\s*(?:stream|endobj)""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .map { it.groupValues[1] }
            .filter { Regex("""/Type\s*/Page(?![s\w])""").containsMatchIn(it) }
            .map { page ->
                val (left, bottom, right, top) = (box.find(page) ?: inherited ?: throw IOException("no MediaBox"))
                    .destructured.toList().map(String::toFloat)
                (right - left).toInt() to (top - bottom).toInt()
            }.toList()
        if (sizes.isEmpty()) throw IOException("no pages")
    }

    @Implementation
    fun getPageCount() = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in sizes.indices) throw IllegalArgumentException("Invalid page index")
        // Unlike Android's openPage, which throws IllegalStateException while another page is
        // still open, this stub opens a page at any time, and its Page.close is empty.
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = input.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var size = 0 to 0
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    fun getIndex() = index

    @Implementation
    fun getWidth() = size.first

    @Implementation
    fun getHeight() = size.second

    /**
     * Clip, transform and render mode are ignored and the bitmap's format is not checked, while
     * Android's render draws the page through them and rejects a bitmap that is not ARGB_8888.
     */
    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = destination.eraseColor(Color.WHITE)

    @Implementation
    fun close() {}
}
