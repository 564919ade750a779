/*
 * Gives read-only access to a SQLite reading library shipped in the app's assets. `open` copies
 * the packaged database into app storage under a name carrying its SHA-256, checks that digest and
 * that `entries` has rows, and falls back to an older verified copy if that fails. Instance
 * methods then query entries, chapters, bodies, image blobs and optional reader tables, whose
 * presence is probed once per instance.
 */
package com.brabenor.reading.tv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.DigestInputStream
import java.security.MessageDigest

internal class Library private constructor(private val db: SQLiteDatabase) {
    /**
     * Top-level entries have an empty parent; newest date comes first, and ties are broken by rank
     * and then id.
     */
    fun shelf(locale: String) = list("locale = ? AND parent = ''", arrayOf(locale), "date DESC, rank, id")

    /**
     * Child rows are matched by the book's id as parent, but only rows whose locale is 'zh' are
     * returned, whatever the book's own locale.
     */
    fun chapters(book: Entry) = list("locale = 'zh' AND parent = ?", arrayOf(book.id), "rank, id")

    /**
     * Uses the `reader_info` row when that table exists and has one; otherwise falls through to
     * the entry's own locale and url, with no resources URL.
     */
    fun readingInfo(entry: Entry): ReadingInfo {
        if (hasReaderInfo) {
            db.rawQuery(
                "SELECT reading_locale, original_url, resources FROM reader_info WHERE locale=? AND id=?",
                arrayOf(entry.locale, entry.id),
            ).use {
                if (it.moveToFirst()) {
                    val locale = it.getString(0)
                    // The publication is parsed with `reading_locale` from `reader_info`, not with
                    // the entry's locale.
                    val publication = if (hasPublication) {
                        db.rawQuery(
                            "SELECT json FROM reader_publication WHERE locale=? AND id=?",
                            arrayOf(entry.locale, entry.id),
                        ).use { cursor ->
                            if (cursor.moveToFirst()) ReaderPublication.parse(cursor.getString(0), locale) else null
                        }
                    } else {
                        null
                    }
                    return ReadingInfo(
                        locale,
                        officialUrl(it.getString(1)),
                        officialUrl(it.getString(2)),
                        publication,
                    )
                }
            }
        }
        return ReadingInfo(entry.locale, officialUrl(entry.url), null)
    }

    /**
     * Evaluated once per instance, so a table added later to the open database is not seen.
     */
    private val hasReaderInfo by lazy {
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='reader_info'", null).use {
            it.moveToFirst()
        }
    }

    /**
     * Unlike `hasReaderInfo`, this matches any schema object with that name, not only tables.
     */
    private val hasPublication by lazy {
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE name='reader_publication'", null).use { it.moveToFirst() }
    }

    fun body(entry: Entry): String =
        db.rawQuery("SELECT body FROM entries WHERE locale = ? AND id = ?", arrayOf(entry.locale, entry.id))
            .use {
                // A missing row throws `IllegalStateException` rather than returning an empty
                // body.
                if (it.moveToFirst()) it.getString(0) else error("Missing article: ${entry.id}")
            }

    /**
     * Returns null when no asset row has this id.
     */
    fun image(id: String): ByteArray? = db.rawQuery("SELECT body FROM assets WHERE id = ?", arrayOf(id))
        .use { if (it.moveToFirst()) it.getBlob(0) else null }

    /**
     * `where` and `order` are spliced into the SQL text; values go only through `args`. Column
     * positions map one-to-one onto the `Entry` constructor arguments.
     */
    private fun list(where: String, args: Array<String>, order: String) = db.rawQuery(
        "SELECT id, locale, section, title, summary, category, date, parent, url " +
            "FROM entries WHERE $where ORDER BY $order",
        args,
    ).use { rows ->
        buildList { while (rows.moveToNext()) add(Entry(rows.getString(0), rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7), rows.getString(8))) }
    }

    fun close() = db.close()

    companion object {
        fun open(context: Context): Library {
            // The expected digest must be exactly 64 lowercase hex characters, or `open` fails
            // before touching any file.
            val revision = context.assets.open("library.sha256").bufferedReader().use { it.readText().trim() }
            check(revision.matches(Regex("[a-f0-9]{64}")))
            val file = File(context.filesDir, "library-$revision.sqlite")
            return runCatching {
                // An existing copy is reused only if its content still hashes to the revision;
                // otherwise it is recopied from assets.
                if (!file.isFile || !hasDigest(file, revision)) copyVerified(context, file, revision)
                openChecked(file)
            }.map(::Library).getOrElse { primary ->
                // Fall back to the newest older copy whose name still matches its content digest.
                context.filesDir.listFiles().orEmpty()
                    .filter { it != file && it.name.matches(Regex("library-[a-f0-9]{64}\\.sqlite")) }
                    .sortedByDescending(File::lastModified)
                    .firstNotNullOfOrNull { cached ->
                        runCatching {
                            // The digest is recovered from the file name; a mismatch throws inside
                            // `runCatching`, so that candidate is skipped.
                            check(hasDigest(cached, cached.name.removePrefix("library-").removeSuffix(".sqlite")))
                            openChecked(cached)
                        }.getOrNull()
                    }
                    ?.let(::Library)
                    ?: throw primary
            }
        }

        private fun openChecked(file: File): SQLiteDatabase {
            // If the count check fails, the handle is closed and the error rethrown, so no open
            // database leaks.
            val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
            runCatching {
                db.rawQuery("SELECT COUNT(*) FROM entries", null).use {
                    check(it.moveToFirst() && it.getInt(0) > 0) { "Empty reading library" }
                }
            }.onFailure {
                db.close()
                throw it
            }
            return db
        }

        private fun copyVerified(context: Context, file: File, revision: String) {
            // `AtomicFile` replaces the target only on `finishWrite`; `failWrite` discards the
            // partial copy.
            val output = AtomicFile(file)
            val stream = output.startWrite()
            val failure = runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                context.assets.open("library.sqlite").use { input ->
                    DigestInputStream(input, digest).use { it.copyTo(stream, 128 * 1024) }
                }
                // The hash is computed while streaming, so copying and verifying take one pass
                // over the asset.
                check(hex(digest.digest()) == revision) { "Invalid packaged library checksum" }
            }.exceptionOrNull()
            if (failure == null) output.finishWrite(stream) else {
                output.failWrite(stream)
                throw failure
            }
        }

        private fun hasDigest(file: File, revision: String): Boolean {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).let { BufferedInputStream(it, 128 * 1024) }.use { input ->
                val buffer = ByteArray(128 * 1024)
                // Reads 128 KiB chunks until `read` returns -1, hashing only the bytes actually
                // read.
                while (true) input.read(buffer).takeUnless { it == -1 }?.let { digest.update(buffer, 0, it) } ?: break
            }
            return hex(digest.digest()) == revision
        }

        // Two lowercase hex digits per byte, e.g. 0x0a gives "0a", so a 32-byte SHA-256 yields 64
        // characters.
        private fun hex(bytes: ByteArray) =
            bytes.joinToString("") { "%02x".format(it) }
    }
}
