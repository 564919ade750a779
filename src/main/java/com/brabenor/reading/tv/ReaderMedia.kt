/*
 * Returns a published file's bytes, preferring a cached copy named by its digest when it still
 * verifies, and otherwise downloading over HTTPS, verifying and caching atomically. Null means
 * neither path produced verified bytes, and cache failures are swallowed so they never block a
 * good download.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.util.AtomicFile

import java.io.File
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class ReaderMedia(context: Context) {
  private val cache = File(context.cacheDir, "verified-reader-images")

  fun open(file: PublishedFile): ByteArray? {
    val cached = File(cache, file.sha256)
    runCatching {
      // The length test skips reading and hashing a copy that cannot match, and any IO error falls
      // through to the download.
      if (cached.length() == file.bytes.toLong()) {
        val bytes = cached.readBytes()
        if (file.matches(bytes)) return bytes
      }
    }
    val bytes = runCatching { download(file) }.getOrNull() ?: return null
    runCatching {
      // The second isDirectory covers the directory being created by someone else between the
      // first check and mkdirs.
      check(cache.isDirectory || cache.mkdirs() || cache.isDirectory)
      val atomic = AtomicFile(cached)
      val stream = atomic.startWrite()
      try {
        stream.write(bytes)
        atomic.finishWrite(stream)
      } catch (error: Exception) {
        // This discards the partial temporary file, so the digest-named file never holds truncated
        // data.
        atomic.failWrite(stream)
        throw error
      }
    }
    return bytes
  }

  private fun download(file: PublishedFile): ByteArray? {
    val connection = URL(file.url).openConnection() as HttpsURLConnection
    try {
      connection.connectTimeout = 3000
      connection.readTimeout = 4000
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
      val contentType =
        connection.contentType.orEmpty().substringBefore(";").trim()
      if (!contentType.equals(file.mime, ignoreCase = true)) return null
      // The buffer is sized from the published byte count, so a short body ends at the -1 check
      // and returns null.
      val result = ByteArray(file.bytes)
      connection.inputStream.use { input ->
        var offset = 0
        while (offset < result.size) {
          if (Thread.currentThread().isInterrupted) return null
          val read = input.read(result, offset, result.size - offset)
          if (read < 0) return null
          offset += read
        }
        // The body must be exactly the published size.
        if (input.read() != -1) return null
      }
      return result.takeIf(file::matches)
    } finally {
      connection.disconnect()
    }
  }
}
