/*
 * Keeps a per-user, on-device cache of guided-study content and audio: text payloads and metadata
 * live in a private SQLite database, and verified audio copies live under a per-user folder in app
 * storage. Every public method takes the instance lock, so a read followed by a write, as in put
 * or activateUser, cannot interleave with another thread's change. Content writes pass through
 * GuidedCacheReplacementPolicy before touching the database. Audio is stored only after its size
 * and SHA-256 match, and it is hashed again on every lookup. Switching or clearing the active user
 * removes that user's rows and audio folder together.
 */
package se.sydavex.tmtl.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class GuidedStudyCache(context: Context) {
    private val appContext = context.applicationContext
    private val database = CacheDatabase(appContext)
    /**
     * Audio for user 42 goes in tmtl-guided-audio/42, so clearUser can remove one user's files
     * with a single recursive delete.
     */
    private val audioRoot = File(appContext.filesDir, "tmtl-guided-audio")

    @Synchronized
    fun activateUser(userId: Long) {
        // Data is cleared only when a different, parseable id is stored. For example, stored 7 and
        // new 9 clears user 7. Stored 9 and new 9, or no stored id, clears nothing.
        database.readMeta(ACTIVE_USER_KEY)?.toLongOrNull()?.takeIf { it != userId }?.let(::clearUser)
        database.writeMeta(ACTIVE_USER_KEY, userId.toString())
    }

    @Synchronized
    fun activeUserId(): Long? = database.readMeta(ACTIVE_USER_KEY)?.toLongOrNull()

    @Synchronized
    fun load(userId: Long, kind: String, identity: String): GuidedCacheRecord? = database.readRecord(userId, kind, identity)

    @Synchronized
    fun put(
        userId: Long,
        kind: String,
        identity: String,
        revision: Int,
        etag: String?,
        payload: String,
        contentHash: String = sha256(payload.toByteArray()),
    ): Boolean {
        val current = database.readRecord(userId, kind, identity)
        // Returns false without writing when the policy rejects the candidate, so the caller can
        // tell a stored write from a skipped one.
        if (!GuidedCacheReplacementPolicy.shouldReplace(current, revision, contentHash)) return false
        database.writeRecord(
            GuidedCacheRecord(
                userId = userId,
                kind = kind,
                identity = identity,
                revision = revision,
                etag = etag,
                contentHash = contentHash,
                payload = payload,
                verifiedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    @Synchronized
    fun removeAlias(userId: Long, kind: String, identity: String) {
        database.deleteRecord(userId, kind, identity)
    }

    @Synchronized
    fun putProgress(
        userId: Long,
        slug: String,
        revision: Int,
        payload: String,
        etag: String? = null,
    ) {
        // Progress is stored as an ordinary record of kind "progress" keyed by slug, so it follows
        // the same replacement policy. The nested put call reuses the same monitor, which is
        // reentrant.
        put(userId, KIND_PROGRESS, slug, revision, etag, payload)
    }

    @Synchronized
    fun cacheAudio(
        userId: Long,
        objectId: String,
        revision: Int,
        expectedSha256: String,
        expectedSize: Long,
        source: File,
    ): CachedAudioRecord? {
        // The size check comes first because it is cheap, and a mismatch avoids hashing the whole
        // file.
        if (!source.isFile || source.length() != expectedSize) return null
        if (!source.sha256Equals(expectedSha256)) return null
        val directory = File(audioRoot, userId.toString()).apply { mkdirs() }
        // Characters outside A-Z, a-z, 0-9, dot, underscore and dash become underscores. For
        // example, objectId "lesson 1/intro" with revision 3 yields
        // "lesson_1_intro-3-<sha>.audio", which also keeps the name from leaving the user folder.
        val destination = File(directory, "${objectId.replace(UNSAFE_FILE_CHARS, "_")}-$revision-$expectedSha256.audio")
        // The leading dot and the same directory keep the temporary copy next to its destination,
        // so the rename never crosses directories.
        val temporary = File(directory, ".${destination.name}.tmp")
        return runCatching {
            // Copy to a temporary file first so a partially written file never takes the final name.
            source.copyTo(temporary, overwrite = true)
            if (!temporary.renameTo(destination)) {
                temporary.delete()
                error("Unable to atomically store audio")
            }
            // The index row is written only after the file has its final name, so findAudio never
            // sees a row pointing at a half-copied file.
            CachedAudioRecord(userId, objectId, revision, expectedSha256, expectedSize, destination.absolutePath).also(database::writeAudio)
        }.getOrNull()
    }

    @Synchronized
    fun findAudio(userId: Long, objectId: String, revision: Int, sha256: String): File? {
        val record = database.readAudio(userId, objectId, revision, sha256) ?: return null
        val file = File(record.path)
        // Size and hash are checked again on every lookup, so a file that was truncated or changed
        // on disk is never returned.
        if (!file.isFile || file.length() != record.size || !file.sha256Equals(record.sha256)) {
            // Dropping the index row makes later lookups for this key return null straight away,
            // without hashing again.
            database.deleteAudio(userId, objectId, revision, sha256)
            return null
        }
        return file
    }

    @Synchronized
    fun clearUser(userId: Long) {
        database.deleteUser(userId)
        File(audioRoot, userId.toString()).deleteRecursively()
    }

    @Synchronized
    fun clearActiveUser() {
        database.readMeta(ACTIVE_USER_KEY)?.toLongOrNull()?.let(::clearUser)
        // The key is deleted even when its value did not parse as a user id.
        database.deleteMeta(ACTIVE_USER_KEY)
    }

    @Synchronized
    fun clearAll() {
        database.deleteAll()
        // Deleting the whole root also removes audio folders of users who have no rows left.
        audioRoot.deleteRecursively()
    }

    @Synchronized
    fun stats(userId: Long): GuidedCacheStats {
        val content = database.contentStats(userId)
        val audio = database.audioStats(userId)
        return GuidedCacheStats(content.bytes, content.steps, content.resources, audio)
    }

    /**
     * Each table has a composite primary key, and writes use CONFLICT_REPLACE, so writing the same
     * key again overwrites the existing row instead of failing.
     */
    private class CacheDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        data class ContentStats(val bytes: Long = 0, val steps: Int = 0, val resources: Int = 0)

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE cache_entries (user_id INTEGER NOT NULL, kind TEXT NOT NULL, identity TEXT NOT NULL, revision INTEGER NOT NULL, etag TEXT, content_hash TEXT NOT NULL, payload TEXT NOT NULL, verified_at INTEGER NOT NULL, PRIMARY KEY(user_id, kind, identity))")
            db.execSQL("CREATE TABLE audio_index (user_id INTEGER NOT NULL, object_id TEXT NOT NULL, revision INTEGER NOT NULL, sha256 TEXT NOT NULL, size INTEGER NOT NULL, path TEXT NOT NULL, PRIMARY KEY(user_id, object_id, revision, sha256))")
            db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Databases created at version 1 lack the etag column, so it is added here. Fresh
            // installs get it from onCreate.
            if (oldVersion < 2) db.execSQL("ALTER TABLE cache_entries ADD COLUMN etag TEXT")
        }

        fun readRecord(userId: Long, kind: String, identity: String): GuidedCacheRecord? = readableDatabase.rawQuery(
            "SELECT revision, etag, content_hash, payload, verified_at FROM cache_entries WHERE user_id=? AND kind=? AND identity=?",
            arrayOf(userId.toString(), kind, identity),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Column indexes follow the SELECT order: revision, etag, content_hash, payload,
            // verified_at. etag is read as nullable because the column allows NULL.
            GuidedCacheRecord(userId, kind, identity, cursor.getInt(0), cursor.getStringOrNull(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4))
        }

        fun writeRecord(record: GuidedCacheRecord) {
            writableDatabase.insertWithOnConflict(
                "cache_entries",
                null,
                ContentValues().apply {
                    put("user_id", record.userId)
                    put("kind", record.kind)
                    put("identity", record.identity)
                    put("revision", record.revision)
                    put("etag", record.etag)
                    put("content_hash", record.contentHash)
                    put("payload", record.payload)
                    put("verified_at", record.verifiedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }

        fun deleteRecord(userId: Long, kind: String, identity: String) {
            writableDatabase.delete("cache_entries", "user_id=? AND kind=? AND identity=?", arrayOf(userId.toString(), kind, identity))
        }

        fun writeAudio(record: CachedAudioRecord) {
            writableDatabase.insertWithOnConflict(
                "audio_index",
                null,
                ContentValues().apply {
                    put("user_id", record.userId)
                    put("object_id", record.objectId)
                    put("revision", record.revision)
                    put("sha256", record.sha256)
                    put("size", record.size)
                    put("path", record.path)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }

        fun readAudio(userId: Long, objectId: String, revision: Int, sha256: String): CachedAudioRecord? = readableDatabase.rawQuery(
            "SELECT size, path FROM audio_index WHERE user_id=? AND object_id=? AND revision=? AND sha256=?",
            arrayOf(userId.toString(), objectId, revision.toString(), sha256),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            CachedAudioRecord(userId, objectId, revision, sha256, cursor.getLong(0), cursor.getString(1))
        }

        fun deleteAudio(userId: Long, objectId: String, revision: Int, sha256: String) {
            writableDatabase.delete("audio_index", "user_id=? AND object_id=? AND revision=? AND sha256=?", arrayOf(userId.toString(), objectId, revision.toString(), sha256))
        }

        fun deleteUser(userId: Long) {
            writableDatabase.delete("cache_entries", "user_id=?", arrayOf(userId.toString()))
            writableDatabase.delete("audio_index", "user_id=?", arrayOf(userId.toString()))
        }

        fun deleteAll() {
            writableDatabase.delete("cache_entries", null, null)
            writableDatabase.delete("audio_index", null, null)
            // The metadata table is also emptied, so after clearAll activeUserId returns null.
            writableDatabase.delete("metadata", null, null)
        }

        fun readMeta(key: String): String? = readableDatabase.rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

        fun writeMeta(key: String, value: String) {
            writableDatabase.insertWithOnConflict("metadata", null, ContentValues().apply {
                put("key", key)
                put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }

        fun deleteMeta(key: String) { writableDatabase.delete("metadata", "key=?", arrayOf(key)) }

        fun contentStats(userId: Long): ContentStats = readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(LENGTH(payload)),0), SUM(CASE WHEN kind='step' THEN 1 ELSE 0 END), SUM(CASE WHEN kind='resource' THEN 1 ELSE 0 END) FROM cache_entries WHERE user_id=?",
            arrayOf(userId.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return ContentStats()
            ContentStats(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2))
        }

        /**
         * The total is the sum of the recorded sizes from the index, not a measurement of the
         * files on disk.
         */
        fun audioStats(userId: Long): Long = readableDatabase.rawQuery("SELECT COALESCE(SUM(size),0) FROM audio_index WHERE user_id=?", arrayOf(userId.toString())).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }

        private fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)
    }

    private companion object {
        const val DATABASE_NAME = "tmtl_guided_cache.db"
        const val DATABASE_VERSION = 2
        const val ACTIVE_USER_KEY = "active_user_id"
        const val KIND_PROGRESS = "progress"
        val UNSAFE_FILE_CHARS = Regex("[^A-Za-z0-9._-]")

        /**
         * Each byte becomes two lowercase hex digits, so the result is always 64 characters.
         */
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        /**
         * The file is streamed in DEFAULT_BUFFER_SIZE chunks, so large audio files are never
         * loaded into memory whole.
         */
        fun File.sha256Equals(expected: String): Boolean = FileInputStream(this).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A read of zero bytes adds nothing to the digest, and only -1 ends the loop.
                if (read > 0) digest.update(buffer, 0, read)
            }
            // The comparison ignores case, so an expected hash written in uppercase hex still
            // matches.
            digest.digest().joinToString("") { "%02x".format(it) }.equals(expected, ignoreCase = true)
        }
    }
}
