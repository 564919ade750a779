@file:JvmName("SkillManualActivityKt")

package com.brabenor.reading.tv

import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * 24 MiB, 25,165,824 bytes.
 */
private const val maxManualBytes = 24 * 1_024 * 1_024

private val manualPath = Regex("""/skills/manuals/[a-z0-9][a-z0-9-]*(?:\.[a-z0-9-]+)*\.pdf""")

/**
 * Encoded parts are compared, so percent-encoded characters can never match the path pattern.
 */
fun isSkillManual(uri: Uri): Boolean =
    uri.scheme == "https" &&
        uri.encodedAuthority == "reading.example" &&
        uri.encodedQuery == null &&
        uri.encodedFragment == null &&
        manualPath.matches(uri.encodedPath.orEmpty())

@Throws(IOException::class)
internal fun fetchManual(address: Uri, file: File) {
    require(isSkillManual(address))
    val connection = URL(address.toString()).openConnection() as HttpsURLConnection
    // A redirect gets a non-200 code and fails, so the request never leaves the checked address.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.setRequestProperty("Accept", "application/pdf")
    try {
        if (connection.responseCode != HttpsURLConnection.HTTP_OK ||
            connection.contentLengthLong > maxManualBytes
        ) {
            throw IOException("Manual response is unavailable or exceeds the size limit")
        }
        val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase()
        if (contentType != "application/pdf" && contentType != "application/octet-stream") {
            throw IOException("Invalid PDF content type")
        }
        connection.inputStream.buffered().use { input ->
            val header = ByteArray(5)
            // A body shorter than five bytes throws EOFException, which is an IOException.
            DataInputStream(input).readFully(header)
            if (!header.contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
                throw IOException("Invalid PDF header")
            }
            file.outputStream().buffered().use { output ->
                output.write(header)
                val buffer = ByteArray(16_384)
                var copied = header.size
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    copied += read
                    // The check runs before the write, so the file never holds more than
                    // maxManualBytes.
                    if (copied > maxManualBytes) {
                        throw IOException("Manual exceeds the size limit")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
    } finally {
        connection.disconnect()
    }
}
