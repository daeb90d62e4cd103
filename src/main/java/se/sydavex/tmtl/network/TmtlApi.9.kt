package se.sydavex.tmtl.network

import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.audio.RecordingQualityReport
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.CardConnection
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.Recording
import se.sydavex.tmtl.model.Tag
import se.sydavex.tmtl.model.normalizeCardContentType

class TmtlApi {
    private fun parseGuidedChapterProgress(json: JSONObject, fallbackVersion: Int): GuidedChapterProgress {
        // Read once so checkpoint grouping follows only current_activity_id and never the
        // activity_id fallback used for activityId.
        val currentActivityId = json.optStringOrNull("current_activity_id")
        // Falls back from chapter_version to version to fallbackVersion. A present but empty
        // completed_activity_ids still wins over completed_activities, since it yields an empty
        // set rather than null. Negative cursors are clamped to 0.
        return GuidedChapterProgress(
            chapterVersion = json.optInt("chapter_version", json.optInt("version", fallbackVersion)),
            generation = json.optLong("generation", 0L),
            status = json.optString("status", "not_started"),
            sectionId = json.optStringOrNull("current_section_id")
                ?: json.optStringOrNull("section_id"),
            activityId = currentActivityId ?: json.optStringOrNull("activity_id"),
            completedActivities = json.optJSONArray("completed_activity_ids")
                ?.let { it.stringList() }
                ?.toSet()
                ?: json.optJSONArray("completed_activities")
                    ?.let { it.stringList() }
                    ?.toSet()
                ?: emptySet(),
            activityCursor = json.optInt("activity_cursor", 0).coerceAtLeast(0),
            checkpoint = json.optJSONObject("checkpoint")
                ?.let { it.guidedCheckpoint(currentActivityId) }
                .orEmpty(),
            updatedAt = json.optStringOrNull("updated_at")
        )
    }

    private fun JSONObject.stringListMap(): Map<String, List<String>> {
        val result = linkedMapOf<String, List<String>>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            // Only arrays and strings are kept; numbers, booleans and nested objects are skipped.
            // Entries keep the order the key iterator returns.
            when (value) {
                is JSONArray -> result[key] = value.stringList()
                is String -> result[key] = listOf(value).map { it.decodeCardText() }
                else -> Unit
            }
        }
        return result
    }

    private fun JSONObject.stringMap(): Map<String, String> {
        val result = linkedMapOf<String, String>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            // JSON null is skipped; any other value, including a nested object, is stored as its
            // toString() text.
            if (value != null && value != JSONObject.NULL) {
                result[key] = value.toString()
            }
        }
        return result
    }

    // Plain values are grouped under the current activity, or under their own key when none is given.
    private fun JSONObject.guidedCheckpoint(currentActivityId: String?): Map<String, Map<String, String>> {
        val result = linkedMapOf<String, Map<String, String>>()
        keys().forEach { key ->
            val value = opt(key)
            when (value) {
                is JSONObject -> result[key] = value.checkpointFields()
                is JSONArray,
                is String,
                is Number,
                is Boolean -> {
                    val targetActivityId = currentActivityId ?: key
                    val current = result[targetActivityId].orEmpty()
                    // Array values are joined with commas, so ["a","b"] is stored as "a,b". A
                    // later nested object whose key equals the target activity replaces the values
                    // merged here, because that branch assigns rather than merges.
                    result[targetActivityId] = current + (key to if (value is JSONArray) value.stringList().joinToString(",") else value.toString())
                }
                else -> Unit
            }
        }
        return result
    }

    private fun JSONObject.checkpointFields(): Map<String, String> {
        val result = linkedMapOf<String, String>()
        keys().forEach { key ->
            when (val value = opt(key)) {
                is JSONArray -> result[key] = value.stringList().joinToString(",")
                is JSONObject -> result[key] = value.toString()
                // Null fields are omitted rather than stored as "null".
                null, JSONObject.NULL -> Unit
                else -> result[key] = value.toString()
            }
        }
        return result
    }

    private fun Map<String, Map<String, String>>.toJsonObject(): JSONObject {
        val result = JSONObject()
        // Each nested map becomes its own JSONObject, so the result has one level of string fields
        // per key.
        forEach { (key, nested) -> result.put(key, JSONObject(nested)) }
        return result
    }

    private fun JSONArray.stringList(): List<String> {
        // Blank entries and the literal "null" are dropped, so ["a", null, ""] gives ["a"] and
        // indexes no longer line up with the source array.
        return (0 until length())
            .mapNotNull { optString(it).takeIf { value -> value.isNotBlank() && value != "null" } }
            .map { it.decodeCardText() }
    }

    /**
     * getLong throws JSONException when id is missing or not numeric, while the other fields fall
     * back to defaults.
     */
    internal fun parseTag(json: JSONObject): Tag {
        return Tag(
            id = json.getLong("id"),
            name = json.optString("name").decodeCardText()
        )
    }

    /**
     * A parent_id that is null, missing, 0 or negative gives parentId = null.
     */
    internal fun parseChapter(json: JSONObject): Chapter {
        return Chapter(
            id = json.getLong("id"),
            name = json.optString("name").decodeCardText(),
            parentId = if (json.isNull("parent_id")) null else json.optLong("parent_id").takeIf { it > 0L },
            isPinned = json.optBoolean("is_pinned"),
            cardCount = json.optInt("card_count"),
            starredCount = json.optInt("starred_count"),
            childCount = json.optInt("child_count"),
            starState = json.optString("star_state", "empty")
        )
    }

    internal fun parseCard(json: JSONObject): Card {
        val learningPath = json.optJSONObject("learning_path")?.let(::parseLearningPath)
        return Card(
            id = json.getLong("id"),
            contentType = normalizeCardContentType(json.optStringOrNull("content_type")),
            sourceText = json.optString("source_text").decodeCardText(),
            translation = json.optString("translation").decodeCardText(),
            jyutping = json.optString("jyutping").decodeCardText(),
            jyutpingAnnotation = json.optJSONObject("jyutping_annotation")?.let(::parseJyutpingAnnotation),
            notes = json.optStringOrNull("notes")?.decodeCardText(),
            examples = json.optStringOrNull("examples")?.decodeCardText(),
            sourceAudioUrl = json.optStringOrNull("source_audio_url"),
            userRecordingUrl = json.optStringOrNull("user_recording_url"),
            recordings = json.optJSONArray("recordings")?.mapObjects(::parseRecording) ?: emptyList(),
            adminRecordingUrl = json.optStringOrNull("admin_recording_url"),
            adminRecordings = json.optJSONArray("admin_recordings")?.mapObjects(::parseRecording) ?: emptyList(),
            adminComments = json.optJSONArray("admin_comments")?.mapObjects(::parseAdminComment) ?: emptyList(),
            adminAudioRequested = json.optBoolean("admin_audio_requested"),
            hasAudio = json.optBoolean("has_audio"),
            isStarred = json.optBoolean("starred"),
            tags = json.optJSONArray("tags")?.mapObjects(::parseTag) ?: emptyList(),
            chapters = json.optJSONArray("chapters")?.mapObjects(::parseChapter) ?: emptyList(),
            learningPath = learningPath,
            reviewCount = json.optInt("review_count"),
            correctCount = json.optInt("correct_count"),
            incorrectCount = json.optInt("incorrect_count"),
            intervalMinutes = json.optInt("interval_minutes"),
            sentenceTranslationConnections = json.optJSONArray("sentence_connections")?.mapObjects(::parseCardConnection) ?: emptyList(),
            wordConnections = json.optJSONArray("word_connections")?.mapObjects(::parseCardConnection) ?: emptyList()
        )
    }

    internal fun parseCardConnection(json: JSONObject): CardConnection {
        return CardConnection(
            id = json.getLong("id"),
            sourceText = json.optString("source_text").decodeCardText(),
            translation = json.optString("translation").decodeCardText(),
            jyutping = json.optString("jyutping").decodeCardText()
        )
    }

    /**
     * Unlike the other parsers, a missing id becomes 0 here instead of throwing. A blank name is
     * replaced with "Recording".
     */
    internal fun parseRecording(json: JSONObject): Recording =
        Recording(
            id = json.optLong("id"),
            url = json.optString("url"),
            name = json.optString("name").decodeCardText().ifBlank { "Recording" },
            createdAt = json.optStringOrNull("created_at"),
            number = json.optInt("number"),
            adminName = json.optStringOrNull("admin_name"),
            quality = json.optJSONObject("quality")?.let { q ->
                if (q.optInt("contract_version") != 1 || q.optJSONArray("quality_flags") == null || q.optJSONArray("uncertainty") == null) return@let null
                // The report is built only when contract_version is 1 and both arrays are present;
                // otherwise quality is null. Unlike stringList, these entries are neither filtered
                // nor decoded. A non-numeric metric becomes NaN instead of being dropped.
                RecordingQualityReport(
                    configRevision = q.optStringOrNull("config_revision"),
                    status = q.optString("status"),
                    qualityFlags = q.optJSONArray("quality_flags")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                    uncertainty = q.optJSONArray("uncertainty")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                    metrics = q.optJSONObject("metrics")?.let { m ->
                        m.keys().asSequence().associateWith { (m.opt(it) as? Number)?.toDouble() ?: Double.NaN }
                    } ?: emptyMap()
                )
            }
        )

}
