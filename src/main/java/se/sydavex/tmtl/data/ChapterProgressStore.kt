/*
 * Persists guided-chapter progress as JSON strings in private SharedPreferences, one entry per
 * user, chapter slug and chapter version. save encodes a GuidedChapterProgress, load decodes it
 * with defaults for missing fields, and clear deletes it; all three build the same key and are
 * synchronized on the store. Checkpoints are written as nested field maps, but load also accepts
 * flat values and regroups them.
 */
package se.sydavex.tmtl.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.GuidedChapterProgress

class ChapterProgressStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun load(userId: Long, chapterSlug: String, chapterVersion: Int): GuidedChapterProgress? {
        // A missing entry returns null, and any throw while parsing also returns null through the
        // catch below.
        val raw = preferences.getString(key(userId, chapterSlug, chapterVersion), null) ?: return null
        return try {
            val json = JSONObject(raw)
            // A stored chapter_version that differs from the requested one discards the result,
            // and a negative cursor is clamped to 0.
            GuidedChapterProgress(
                chapterVersion = json.optInt("chapter_version", chapterVersion),
                generation = json.optLong("generation", 0L),
                status = json.optString("status", "not_started"),
                currentSectionId = json.optStringOrNull("current_section_id"),
                currentActivityId = json.optStringOrNull("current_activity_id"),
                completedActivityIds = json.optJSONArray("completed_activity_ids")
                    ?.let { readStringSet(it) }
                    .orEmpty(),
                activityCursor = json.optInt("activity_cursor", 0).coerceAtLeast(0),
                checkpoint = json.optJSONObject("checkpoint")
                    ?.let { readCheckpoint(it, json.optStringOrNull("current_activity_id")) }
                    .orEmpty(),
                updatedAt = json.optStringOrNull("updated_at"),
            ).takeIf { it.chapterVersion == chapterVersion }
        } catch (_: Throwable) {
            null
        }
    }

    @Synchronized
    fun save(userId: Long, chapterSlug: String, progress: GuidedChapterProgress) {
        // Absent ids and timestamp are written as JSONObject.NULL, which load maps back to null
        // through optStringOrNull.
        val value = JSONObject()
            .put("chapter_version", progress.chapterVersion)
            .put("generation", progress.generation)
            .put("status", progress.status)
            .put("current_section_id", progress.currentSectionId ?: JSONObject.NULL)
            .put("current_activity_id", progress.currentActivityId ?: JSONObject.NULL)
            .put("completed_activity_ids", JSONArray(progress.completedActivityIds.toList()))
            .put("activity_cursor", progress.activityCursor)
            .put(
                "checkpoint",
                JSONObject().also { encoded ->
                    progress.checkpoint.forEach { (key, fields) ->
                        encoded.put(key, JSONObject(fields))
                    }
                },
            )
            .put("updated_at", progress.updatedAt ?: JSONObject.NULL)
        // The key uses the progress's own version, matching what load reads for that version.
        preferences.edit()
            .putString(key(userId, chapterSlug, progress.chapterVersion), value.toString())
            .apply()
    }

    @Synchronized
    fun clear(userId: Long, chapterSlug: String, chapterVersion: Int) {
        preferences.edit()
            .remove(key(userId, chapterSlug, chapterVersion))
            .apply()
    }

    /**
     * Example: user 7, slug "intro 1", version 2 gives checkpoint_7_intro_1_2.
     */
    private fun key(userId: Long, chapterSlug: String, chapterVersion: Int): String =
        "checkpoint_${userId}_${chapterSlug.replace(UNSAFE_KEY_CHARS, "_")}_$chapterVersion"

    private companion object {
        const val PREFERENCES_NAME = "tmtl_guided_chapter_progress"
        val UNSAFE_KEY_CHARS = Regex("[^A-Za-z0-9._-]")

        /**
         * optString gives "" for a missing key and "null" for JSONObject.NULL; both, like any
         * blank string, become null.
         */
        fun JSONObject.optStringOrNull(name: String): String? =
            optString(name).takeIf { it.isNotBlank() && it != "null" }

        /**
         * Blank elements are dropped and duplicates collapse.
         */
        fun readStringSet(json: JSONArray): Set<String> =
            buildSet { for (i in 0 until json.length()) json.optString(i).takeIf(String::isNotBlank)?.let(::add) }

        /**
         * Nested objects become field maps, null values are ignored, and flat values merge into
         * one group. Example: with current activity "a3", {"x":1,"y":["p","q"]} becomes {"a3":
         * {"x":"1","y":"p,q"}}.
         */
        fun readCheckpoint(json: JSONObject, currentActivityId: String?): Map<String, Map<String, String>> =
            buildMap {
                json.keys().forEach { key ->
                    when (val value = json.opt(key)) {
                        is JSONObject -> put(key, readCheckpointFields(value))
                        is JSONArray, is String, is Number, is Boolean -> {
                            // Flat legacy values are grouped under the current activity, or their own key.
                            val groupKey = currentActivityId ?: key
                            // Reading the existing group keeps fields from earlier flat keys; a
                            // nested object under the same key, read later, replaces the whole
                            // group.
                            val fields = this[groupKey].orEmpty()
                            put(groupKey, fields + (key to when (value) {
                                is JSONArray -> readStringSet(value).joinToString(",")
                                else -> value.toString()
                            }))
                        }
                    }
                }
            }

        /**
         * Arrays become comma-joined strings and nested objects their JSON text.
         */
        fun readCheckpointFields(json: JSONObject): Map<String, String> =
            buildMap {
                json.keys().forEach { key ->
                    when (val value = json.opt(key)) {
                        is JSONArray -> put(key, readStringSet(value).joinToString(","))
                        is JSONObject -> put(key, value.toString())
                        // Null values are skipped, so the field is absent rather than the text
                        // "null".
                        null, JSONObject.NULL -> {}
                        else -> put(key, value.toString())
                    }
                }
            }
    }
}
