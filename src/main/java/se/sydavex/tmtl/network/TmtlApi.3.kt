package se.sydavex.tmtl.network

import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedSkillReview

class TmtlApi {
    suspend fun startGuidedChapter(slug: String, chapterVersion: Int, generation: Long, preview: Boolean = false): GuidedChapterProgress? {
        val response = dataObject(request("POST", previewPath("/situation-chapters/${pathSegment(slug)}/start", preview), JSONObject().put("chapter_version", chapterVersion).put("expected_generation", generation)))
        // Accepts "progress" or, failing that, "current_progress"; the response generation
        // replaces the one sent, falling back to it. Returns null when neither object is present.
        return response.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, chapterVersion).copy(generation = response.optLong("generation", generation)) }
            ?: response.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, chapterVersion).copy(generation = response.optLong("generation", generation)) }
    }

    suspend fun resetGuidedChapter(slug: String, chapterVersion: Int, generation: Long, preview: Boolean = false): Long {
        val response = dataObject(request("POST", previewPath("/situation-chapters/${pathSegment(slug)}/reset", preview), JSONObject().put("chapter_version", chapterVersion).put("expected_generation", generation)))
        // getLong throws if the response has no "generation".
        return response.getLong("generation")
    }

    // Always goes through the admin route; there is no preview variant.
    suspend fun previousGuidedChapterStep(slug: String, chapterVersion: Int, generation: Long): GuidedChapterProgress {
        val response = dataObject(request(
            "POST",
            "/admin/situation-chapters/${pathSegment(slug)}/previous-step",
            JSONObject()
                .put("chapter_version", chapterVersion)
                .put("expected_generation", generation)
        ))
        // Unlike start and update, a missing "progress" object throws here instead of returning
        // null.
        return response.optJSONObject("progress")
            ?.let { parseGuidedChapterProgress(it, chapterVersion).copy(generation = response.optLong("generation", generation)) }
            ?: throw IllegalStateException("The previous Guided Study step did not return progress.")
    }

    suspend fun updateGuidedChapterProgress(
        slug: String,
        activityId: String,
        progress: GuidedChapterProgress,
        preview: Boolean = false
    ): GuidedChapterProgress? {
        val body = JSONObject()
            .put("chapter_version", progress.chapterVersion)
            .put("expected_generation", progress.generation)
            .put("status", progress.status)
            .put("section_id", progress.currentSectionId ?: JSONObject.NULL)
            .put("activity_id", progress.currentActivityId ?: JSONObject.NULL)
            .put("activity_cursor", progress.activityCursor)
            .put("completed_activity_ids", JSONArray(progress.completedActivityIds.toList()))
            .put("checkpoint", progress.checkpoint.toJsonObject())
        val response = dataObject(request(
            "PUT",
            previewPath("/situation-chapters/${pathSegment(slug)}/activities/${pathSegment(activityId)}/progress", preview),
            body
        ))
        // Same fallback order as startGuidedChapter; null when the response carries neither
        // progress object.
        return response.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, progress.chapterVersion).copy(generation = response.optLong("generation", progress.generation)) }
            ?: response.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, progress.chapterVersion).copy(generation = response.optLong("generation", progress.generation)) }
    }

    suspend fun guidedReviewSchedule(slug: String, chapterVersion: Int, preview: Boolean = false): List<GuidedSkillReview> {
        val base = previewPath("/situation-chapters/${pathSegment(slug)}/reviews/schedule", preview)
        // previewPath may already have added a query string, so chapter_version is joined with "&"
        // in that case and "?" otherwise.
        val path = base + (if (base.contains('?')) "&" else "?") + "chapter_version=$chapterVersion"
        val reviews = dataObject(request("GET", path)).getJSONArray("reviews")
        return reviews.mapObjects {
            GuidedSkillReview(
                id = it.getLong("id"),
                targetLabel = it.getString("target_label"),
                skillType = it.optString("skill_type"),
                dueAt = it.getString("due_at"),
                isDue = it.getBoolean("is_due"),
                successfulReviews = it.getInt("successful_reviews"),
                lapseCount = it.getInt("lapse_count"),
                confidenceSource = it.getString("confidence_source"),
                counterHistory = it.getString("counter_history")
            )
        }
    }
}
