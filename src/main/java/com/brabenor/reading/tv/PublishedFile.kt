/*
 * Describes a published file by URL, byte size, lowercase hex SHA-256 and MIME type, built from
 * JSON only when each field checks out, and verifies fetched bytes against size and digest.
 */
package com.brabenor.reading.tv

import java.security.MessageDigest

import org.json.JSONObject

private const val MAX_BYTES = 12 * 1024 * 1024

data class PublishedFile(
  val url: String,
  val sha256: String,
  val bytes: Int,
  val mime: String
) {
  fun matches(data: ByteArray) =
    data.size == bytes &&
      MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) } == sha256

  companion object {
    fun from(json: JSONObject?, mime: String): PublishedFile? {
      if (json == null || json.optString("mimeType") != mime) return null
      val url = officialUrl(json.optString("url")) ?: return null
      val bytes = json.optInt("bytes")
      // A missing or non-numeric bytes field reads as 0 and is rejected here.
      if (bytes !in 1..MAX_BYTES) return null
      val digest = json.optString("sha256")
      if (!digest.matches(Regex("[0-9a-f]{64}"))) return null
      return PublishedFile(url, digest, bytes, mime)
    }
  }
}
