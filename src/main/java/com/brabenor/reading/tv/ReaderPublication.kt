package com.brabenor.reading.tv

import org.json.JSONObject

data class ReaderPublication(
  val version: String,
  val figures: Map<String, PublishedFigure>,
  val attachments: List<PublishedAttachment>
) {
  companion object {
    /**
     * Accepts forms like "1.2", "V1.2.3", "R7" or a YYYY-MM-DD date; the whole string must match.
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
          // A missing array gives an empty map. A figure is dropped unless both original and
          // preview are valid, and a repeated id keeps the last entry.
          for (index in 0 until (figuresJson?.length() ?: 0)) {
            val item = figuresJson?.optJSONObject(index) ?: continue
            val original =
              PublishedFile.from(
                item.optJSONObject("original"),
                "image/svg+xml"
              ) ?: continue
            val preview = PublishedFile.from(item.optJSONObject("preview"), "image/jpeg")
              ?: continue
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
            // "edit" must be a real JSON boolean; a string or number drops the item. "download"
            // must be exactly true.
            if (permissions.opt("edit") !is Boolean) continue
            if (permissions.opt("download") != true) continue
            val locale = item.optString("locale").takeIf(locales::contains) ?: continue
            // Markdown must match the reader's locale and the publication's version. A drawio file
            // may use any supported locale and any valid edition.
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
