package se.sydavex.tmtl.network

import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.GuidedAttemptResult
import se.sydavex.tmtl.model.StudyCounts

class TmtlApi {
    suspend fun submitGuidedChapterAttempt(slug: String, payload: GuidedAttemptPayload, preview: Boolean): GuidedAttemptResult {
        val body = JSONObject()
            .put("section_id", payload.sectionId)
            .put("activity_id", payload.activityId)
            .put("exercise_type", payload.exerciseType)
            .put("activity_cursor", payload.activityCursor)
            .put("replay_count", payload.replayCount)
            .put("hint_level", payload.hintLevel)
        // Null optional fields are left out of the body entirely instead of being sent as JSON
        // null.
        payload.chapterVersion?.let { body.put("chapter_version", it) }
        payload.expectedGeneration?.let { body.put("expected_generation", it) }
        payload.clientAttemptId?.let { body.put("client_attempt_id", it) }
        payload.recallGroupId?.let { body.put("recall_group_id", it) }
        // Hint types are sorted so the same set always produces the same array order, whatever
        // order the caller collected them in.
        payload.hintTypes?.let { body.put("hint_types", JSONArray(it.sorted())) }
        payload.learningItemId?.let { body.put("learning_item_id", it) }
        payload.sentenceId?.let { body.put("sentence_id", it) }
        payload.referenceRecordingId?.let { body.put("reference_recording_id", it) }
        payload.speakerId?.let { body.put("speaker_id", it) }
        payload.firstAttemptCorrect?.let { body.put("first_attempt_correct", it) }
        payload.finalCorrect?.let { body.put("final_correct", it) }
        payload.selectedAnswerId?.let { body.put("selected_answer_id", it) }
        // An empty option list is omitted, not sent as an empty array.
        if (payload.optionIds.isNotEmpty()) body.put("option_ids", JSONArray(payload.optionIds))
        payload.memorySelfGrade?.let { body.put("memory_self_grade", it) }
        payload.pronunciationSelfGrade?.let { body.put("pronunciation_self_grade", it) }
        payload.responseTimeMs?.let { body.put("response_time_ms", it) }
        payload.dialogueTurnId?.let { body.put("dialogue_turn_id", it) }
        payload.userRecordingId?.let { body.put("user_recording_id", it) }
        val path = previewPath("/situation-chapters/${pathSegment(slug)}/attempts", preview)
        val outer = request("POST", path, body).dataObject()
        // The attempt may come wrapped in an "attempt" object or directly in the data object
        val data = outer.optJSONObject("attempt") ?: outer
        // Fields are missing rather than failing: the id falls back to "attempt_id", and feedback
        // falls back to "message" on the outer object, not the unwrapped one.
        return GuidedAttemptResult(
            data.optStringOrNull("id") ?: data.optStringOrNull("attempt_id"),
            data.optStringOrNull("feedback") ?: outer.optStringOrNull("message"),
            data.optStringOrNull("review_variant")
        )
    }

    suspend fun updateChapter(chapterId: Long, isPinned: Boolean): Chapter {
        val response = request("PUT", "/chapters/$chapterId", JSONObject().put("is_pinned", isPinned))
        // getJSONObject throws if the response has no "chapter" object.
        return parseChapter(response.dataObject().getJSONObject("chapter"))
    }

    suspend fun cards(): List<Card> {
        val response = request("GET", "/cards")
        return response.dataArray().mapObjects { parseCard(it) }
    }

    suspend fun nextCard(chapterId: Long? = null, starred: Boolean = false, skipId: Long? = null, excludeIds: List<Long> = emptyList(), repetition: Boolean = true): Card? {
        val params = mutableListOf<String>()
        chapterId?.let { params += "chapter=$it" }
        if (starred) params += "starred=1"
        if (!repetition) params += "repetition=0"
        skipId?.let { params += "skip=$it" }
        excludeIds.forEach { params += "exclude[]=$it" }
        // Parameters keep the order chapter, starred, repetition, skip, exclude; e.g. chapterId=5,
        // excludeIds=[7,9] gives "/study/next?chapter=5&exclude[]=7&exclude[]=9". With no
        // parameters, no "?" is appended.
        val path = "/study/next" + if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
        val data = request("GET", path).dataObjectOrNull()
        // A null result means either no data object or no "card" key in it.
        return data?.optJSONObject("card")?.let { parseCard(it) }
    }

    suspend fun studyCounts(): StudyCounts {
        val data = request("GET", "/study/stats?starred=1").dataObject()
        // optInt yields 0 for any count the response lacks.
        return StudyCounts(
            data.optInt("due"),
            data.optInt("starred"),
            data.optInt("connect_ready")
        )
    }

    suspend fun starAllChapter(chapterId: Long): Chapter {
        val response = request("POST", "/chapters/$chapterId/star")
        return parseChapter(response.dataObject().getJSONObject("chapter"))
    }

    suspend fun review(cardId: Long, outcome: String, chapterId: Long? = null, starred: Boolean = false): Card? {
        val data = request("POST", "/cards/$cardId/review", JSONObject().put("outcome", outcome)).dataObjectOrNull()
        return data?.optJSONObject("card")?.let { parseCard(it) }
    }
}
