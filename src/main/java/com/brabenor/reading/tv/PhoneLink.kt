/*
 * Vets article addresses and turns them into QR bitmaps for a phone to scan. officialUrl admits
 * only HTTPS addresses on one fixed host, readingAddress builds on it to append an anchor
 * fragment, and phoneQR renders whatever address it receives as black and white pixels.
 */
package com.brabenor.reading.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Returns the value only if it is a clean HTTPS address on the official host. */
internal fun officialUrl(value: String?): String? {
    if (value == null || value.isBlank() || value.length > 2048 || value.any { it.isWhitespace() || it.isISOControl() }) return null
    val uri = Uri.parse(value)
    // The input string itself is returned, and the authority must match exactly, so a port, user
    // info or different letter case fails.
    return value.takeIf { uri.scheme == "https" && uri.encodedAuthority == "reader.example" }
}

/** Adds the verified anchor as fragment; a rejected anchor keeps the plain article address. */
internal fun readingAddress(canonical: String, verifiedAnchor: String?): String? {
    val base = officialUrl(canonical) ?: return null
    val uri = Uri.parse(base)
    if (uri.fragment != null || verifiedAnchor.isNullOrBlank() ||
        verifiedAnchor.any { it.isWhitespace() || it.isISOControl() || it == '#' || it == '%' }) return base
    return uri.buildUpon().fragment(verifiedAnchor).build().toString()
}

internal fun phoneQR(address: String, side: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 4,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // Width and height are read back from the matrix rather than assumed to equal side.
    val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, side, side, hints)
    // Pixels run row by row: index 5 in a matrix 4 wide is x 1, y 1.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        val x = index % matrix.width
        val y = index / matrix.width
        if (matrix[x, y]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
