/*
 * Wraps the app's HTTP API. Each suspend method builds a path and an optional JSON or multipart
 * body, sends it through requestResponse on the IO dispatcher with the stored bearer token, and
 * turns the JSON reply into model objects using the parsers in the lower half. A token enters
 * SecureTokenStore only through storeSession, after login or invitation acceptance, and is removed
 * by logout, clearSession and changePassword. Guided Study writes send chapter_version and
 * expected_generation and read back a generation, which is copied into the returned progress. A
 * 409 reply that carries a generation becomes GuidedProgressConflictException. Text fields pass
 * through decodeCardText, and replies are read leniently through fallback keys and defaults.
 */
package se.sydavex.tmtl.network

import androidx.core.text.HtmlCompat
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.BuildConfig
import se.sydavex.tmtl.InvitationLinks
import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.audio.RecordingQualityConfig
import se.sydavex.tmtl.audio.RecordingQualityReport
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.model.AdminComment
import se.sydavex.tmtl.model.AdminFeedbackItem
import se.sydavex.tmtl.model.AdminFeedbackWorkspace
import se.sydavex.tmtl.model.AdminRecordedCard
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.CardConnection
import se.sydavex.tmtl.model.CardStats
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.ConnectCard
import se.sydavex.tmtl.model.FeedbackContext
import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.GuidedAttemptResult
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterContent
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedChapterSection
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.GuidedDialogue
import se.sydavex.tmtl.model.GuidedDialogueTurn
import se.sydavex.tmtl.model.GuidedLearningItem
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.model.GuidedSkillReview
import se.sydavex.tmtl.model.InvitationPreview
import se.sydavex.tmtl.model.JyutpingAnnotation
import se.sydavex.tmtl.model.JyutpingRule
import se.sydavex.tmtl.model.JyutpingSegment
import se.sydavex.tmtl.model.JyutpingToken
import se.sydavex.tmtl.model.LearningPath
import se.sydavex.tmtl.model.NativeSession
import se.sydavex.tmtl.model.Recording
import se.sydavex.tmtl.model.RecordingCatalogItem
import se.sydavex.tmtl.model.ReviewEvent
import se.sydavex.tmtl.model.StudyCounts
import se.sydavex.tmtl.model.Tag
import se.sydavex.tmtl.model.User
import se.sydavex.tmtl.model.guidedSummaryIsPreviewOnly
import se.sydavex.tmtl.model.normalizeCardContentType

/**
 * The client defaults to a fresh OkHttpClient. All requests, including audio downloads, go through
 * the same instance, so interceptors or timeouts set on a passed-in client apply everywhere.
 */
class TmtlApi(
    private val tokenStore: SecureTokenStore,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Only checks that some token is stored. It does not ask the server whether the token is still
     * valid.
     */
    val hasToken: Boolean get() = tokenStore.get() != null

    /**
     * Unlike most methods here, this one reports failure as a Result instead of throwing. The call
     * is unauthenticated because no token exists yet.
     */
    suspend fun login(email: String, password: String): Result<NativeSession> = runCatching {
        // The request is sent without an Authorization header, so a leftover token from an earlier
        // session never travels with the credentials.
        val response = request("POST", "/login", JSONObject().put("email", email).put("password", password), authenticated = false)
        storeSession(response.dataObject())
    }

    suspend fun invitation(token: String): InvitationPreview {
        // Validates the token before it is put into the URL path; an invalid token throws
        // IllegalArgumentException and no request is made.
        require(InvitationLinks.isToken(token))
        val data = request("GET", "/invitations/$token", authenticated = false).dataObject()
        // getString throws JSONException when email or expires_at is missing, so an incomplete
        // preview fails instead of showing empty fields.
        return InvitationPreview(data.getString("email"), data.getString("expires_at"))
    }

    suspend fun acceptInvitation(token: String, name: String, password: String, confirmation: String): NativeSession {
        require(InvitationLinks.isToken(token))
        // Also unauthenticated. On success the reply carries a new session token, which
        // storeSession saves exactly as login does.
        val response = request("POST", "/invitations/$token", JSONObject()
            .put("name", name)
            .put("password", password)
            .put("password_confirmation", confirmation), authenticated = false)
        return storeSession(response.dataObject())
    }

    /**
     * Shared by login and acceptInvitation. Both expect data.user, an optional data.learning_path
     * and data.token.
     */
    private fun storeSession(data: JSONObject): NativeSession {
        // The user is parsed before the token is stored. If the user object is missing, the throw
        // happens first and no token is saved for a session the app could not read.
        val user = parseUser(data.getJSONObject("user"))
        val path = data.optJSONObject("learning_path")?.let(::parseLearningPath)
        // The token is written only after parsing succeeds, so hasToken turns true only for a
        // session that was fully read.
        tokenStore.put(data.getString("token"))
        return NativeSession(user, path)
    }

    /**
     * Clears only the local token; the server is not told.
     */
    fun clearSession() = tokenStore.clear()

    suspend fun logout() {
        // The local token is cleared even when the server call fails.
        runCatching { request("POST", "/logout", authenticated = true) }
        // This line runs after runCatching, so a network failure or a server error during logout
        // still signs the user out on the device.
        tokenStore.clear()
    }

    suspend fun changePassword(currentPassword: String, password: String, confirmation: String) {
        // If the server rejects the change, request throws and the session is kept. The token is
        // cleared only after a successful change, so the user must sign in again with the new
        // password.
        request("PUT", "/password", JSONObject()
            .put("current_password", currentPassword)
            .put("password", password)
            .put("password_confirmation", confirmation))
        clearSession()
    }

    /**
     * Sends the single setting and reads back the updated user from data.user. A missing user
     * object throws JSONException.
     */
    suspend fun updateSettings(showCantoneseCharacters: Boolean): User =
        parseUser(request("PATCH", "/settings", JSONObject().put("show_cantonese_characters", showCantoneseCharacters)).dataObject().getJSONObject("user"))

    /**
     * Returns the user and the selected learning path. The path is null when the reply has no
     * learning_path object.
     */
    suspend fun me(): Pair<User, LearningPath?> {
        val data = request("GET", "/me").dataObject()
        val path = data.optJSONObject("learning_path")?.let(::parseLearningPath)
        return parseUser(data.getJSONObject("user")) to path
    }

    suspend fun paths(): List<LearningPath> = request("GET", "/paths").dataArray().mapObjects(::parseLearningPath)
    /**
     * Selecting a path returns the chosen path from data.learning_path. The caller must refresh
     * anything that depends on the old path.
     */
    suspend fun selectPath(pathId: Long): LearningPath = parseLearningPath(request("POST", "/paths/$pathId/select").dataObject().getJSONObject("learning_path"))

    suspend fun chapters(): List<Chapter> {
        val json = request("GET", "/chapters")
        // dataArray accepts the list under data, then under cards, and falls back to an empty
        // array. A reply without either yields an empty chapter list.
        return json.dataArray().mapObjects(::parseChapter)
    }

    suspend fun guidedChapterSummaries(preview: Boolean = false): List<GuidedChapterSummary> {
        // With preview true the path becomes /situation-chapters?preview=1, which also lists
        // chapters that are not yet published.
        val json = request("GET", previewPath("/situation-chapters", preview))
        // The chapter list may sit at the top level or inside "data", under "data" or "chapters".
        val chapters = json.optJSONArray("data")
            ?: json.optJSONArray("chapters")
            ?: json.optJSONObject("data")?.optJSONArray("chapters")
            ?: json.optJSONObject("data")?.optJSONArray("data")
            ?: JSONArray()
        return chapters.mapObjects(::parseGuidedChapterSummary)
    }

    suspend fun guidedChapter(slug: String, preview: Boolean = false): GuidedChapter {
        // pathSegment percent-encodes the slug, so a slug with spaces or slashes stays a single
        // path segment.
        val json = request("GET", previewPath("/situation-chapters/${pathSegment(slug)}/play", preview)).dataObject()
        // The chapter may be wrapped in chapter or play, or the data object may be the chapter
        // itself.
        val chapterJson = json.optJSONObject("chapter") ?: json.optJSONObject("play") ?: json
        val chapter = parseGuidedChapter(chapterJson, slug)
        // A generation at the data level overrides the one inside the chapter. Without one, the
        // chapter's own value is kept.
        val generation = json.optLong("generation", chapter.generation)
        // Progress and chapter are given the same generation, so a later write sends the
        // expected_generation the server last reported.
        return chapter.copy(
            progress = chapter.progress?.copy(generation = generation),
            generation = generation,
        )
    }

    suspend fun guidedV2Session(slug: String, ifNoneMatch: String? = null, preview: Boolean = false): GuidedV2Response {
        // Preview uses the older play route without v2 or If-None-Match, but parses the reply
        // through the same v2 parser. Callers therefore get one response type either way.
        if (preview) {
            val response = requestResponse("GET", previewPath("/situation-chapters/${pathSegment(slug)}/play", preview))
            return parseGuidedV2Response(response, slug)
        }
        // The If-None-Match header lets the server answer 304. parseGuidedV2Response then returns
        // a notModified response without a chapter.
        val response = requestResponse("GET", "/guided-chapters/${pathSegment(slug)}/session", v2 = true, ifNoneMatch = ifNoneMatch)
        return parseGuidedV2Response(response, slug)
    }

    suspend fun guidedV2Manifest(slug: String, ifNoneMatch: String? = null): GuidedV2Response {
        // The manifest route is parsed like the session route. A 304 here means the cached
        // manifest is still valid.
        val response = requestResponse("GET", "/guided-chapters/${pathSegment(slug)}/manifest", v2 = true, ifNoneMatch = ifNoneMatch)
        return parseGuidedV2Response(response, slug)
    }

    suspend fun guidedV2Step(
        slug: String,
        descriptor: GuidedStepDescriptor,
        ifNoneMatch: String? = null,
    ): GuidedV2Response {
        // The step key is percent-encoded as its own segment. The descriptor is passed on as
        // fallbackStep, so a reply holding a bare step object is still read as that step.
        val response = requestResponse(
            "GET",
            "/guided-chapters/${pathSegment(slug)}/steps/${pathSegment(descriptor.key)}",
            v2 = true,
            ifNoneMatch = ifNoneMatch,
        )
        return parseGuidedV2Response(response, slug, descriptor)
    }

    suspend fun setGuidedStar(resourceId: String, starred: Boolean): Boolean {
        // Sent to the v2 base URL. The resource id is encoded the same way as the chapter slugs.
        val result = requestResponse(
            "PUT",
            "/resources/${pathSegment(resourceId)}/flashcard",
            JSONObject().put("starred", starred),
            v2 = true,
        )
        // Falls back to the requested value when the response carries no state.
        return result.json.dataObject().optJSONObject("state")?.optBoolean("starred") ?: starred
    }

    /**
     * Cached JSON is wrapped as a 200 reply with no ETag, so it goes through the same parsing as a
     * fresh download. It throws when the payload holds neither a step nor a chapter.
     */
    fun parseGuidedChapterPayload(rawJson: String, fallbackSlug: String): GuidedChapter {
        return parseGuidedV2Response(ApiResponse(JSONObject(rawJson), null, 200), fallbackSlug).chapter
            ?: error("Cached Guided Study payload has no current step")
    }

    fun parseGuidedV2Payload(rawJson: String, fallbackSlug: String): GuidedV2Response {
        // Same wrapping as parseGuidedChapterPayload, but returns the whole response, including
        // the step descriptors and the manifest revision.
        return parseGuidedV2Response(ApiResponse(JSONObject(rawJson), null, 200), fallbackSlug)
    }

    /**
     * Collects resource objects so they can be cached one by one. A reply may or may not wrap them
     * in data.
     */
    fun guidedResourcePayloads(rawJson: String): List<GuidedResourcePayload> {
        val root = JSONObject(rawJson)
        val data = root.optJSONObject("data") ?: root
        val arrays = mutableListOf<JSONArray>()
        // Five places are searched: data.resources, current_step.resources, step.resources,
        // content.learning_items and content.sentences. Any of them may be absent.
        data.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("current_step")?.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("step")?.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("content")?.optJSONArray("learning_items")?.let(arrays::add)
        data.optJSONObject("content")?.optJSONArray("sentences")?.let(arrays::add)
        return arrays.flatMap { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val id = item.optString("id", item.optString("resource_id")).takeIf(String::isNotBlank)
                        ?: return@mapNotNull null
                    // Each payload keeps the item's full JSON text. A revision of 0, a negative
                    // revision or a missing revision becomes 1.
                    GuidedResourcePayload(
                        id = id,
                        revision = item.optInt("revision", 1).coerceAtLeast(1),
                        etag = item.optStringOrNull("etag"),
                        json = item.toString(),
                    )
                }
            }
        }.distinctBy { "${it.id}:${it.revision}" }
    }

    suspend fun startGuidedChapter(slug: String, chapterVersion: Int, generation: Long, preview: Boolean = false): GuidedChapterProgress? {
        // The version and expected generation let the server refuse a start based on stale
        // progress; requestResponse turns that refusal into GuidedProgressConflictException.
        val response = request("POST", previewPath("/situation-chapters/${pathSegment(slug)}/start", preview), JSONObject().put("chapter_version", chapterVersion).put("expected_generation", generation)).dataObject()
        // Progress is read from progress, then current_progress, and null is returned when neither
        // is present. The generation is taken from the reply, or the generation sent is kept when
        // the reply has none.
        return response.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, chapterVersion).copy(generation = response.optLong("generation", generation)) }
            ?: response.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, chapterVersion).copy(generation = response.optLong("generation", generation)) }
    }

    suspend fun resetGuidedChapter(slug: String, chapterVersion: Int, generation: Long, preview: Boolean = false): Long {
        val response = request("POST", previewPath("/situation-chapters/${pathSegment(slug)}/reset", preview), JSONObject().put("chapter_version", chapterVersion).put("expected_generation", generation)).dataObject()
        // The new generation is required. getLong throws JSONException when the reply lacks it, so
        // callers never keep a generation that would conflict on the next write.
        return response.getLong("generation")
    }

    // Always goes through the admin route; there is no preview variant.
    suspend fun previousGuidedChapterStep(slug: String, chapterVersion: Int, generation: Long): GuidedChapterProgress {
        // Sends the same version and generation guard as start and reset.
        val response = request(
            "POST",
            "/admin/situation-chapters/${pathSegment(slug)}/previous-step",
            JSONObject()
                .put("chapter_version", chapterVersion)
                .put("expected_generation", generation)
        ).dataObject()
        // Unlike start, a reply without progress is an error here, because the caller needs the
        // moved cursor.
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
        // The body mirrors the whole progress state, not just a change. The server therefore
        // receives cursor, completed ids and checkpoint together with the generation guard.
        val body = JSONObject()
            .put("chapter_version", progress.chapterVersion)
            .put("expected_generation", progress.generation)
            .put("status", progress.status)
            .put("section_id", progress.currentSectionId ?: JSONObject.NULL)
            .put("activity_id", progress.currentActivityId ?: JSONObject.NULL)
            .put("activity_cursor", progress.activityCursor)
            .put("completed_activity_ids", JSONArray(progress.completedActivityIds.toList()))
            .put("checkpoint", progress.checkpoint.toJsonObject())
        val response = request(
            "PUT",
            previewPath("/situation-chapters/${pathSegment(slug)}/activities/${pathSegment(activityId)}/progress", preview),
            body
        ).dataObject()
        // Reads the same two progress keys as startGuidedChapter and falls back in the same way.
        // It returns null when the server sends no progress.
        return response.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, progress.chapterVersion).copy(generation = response.optLong("generation", progress.generation)) }
            ?: response.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, progress.chapterVersion).copy(generation = response.optLong("generation", progress.generation)) }
    }

    suspend fun guidedReviewSchedule(slug: String, chapterVersion: Int, preview: Boolean = false): List<GuidedSkillReview> {
        val base = previewPath("/situation-chapters/${pathSegment(slug)}/reviews/schedule", preview)
        // The separator depends on whether previewPath already added a query. For example, preview
        // with version 3 gives …/reviews/schedule?preview=1&chapter_version=3, and without preview
        // it gives …/reviews/schedule?chapter_version=3.
        val path = base + (if (base.contains('?')) "&" else "?") + "chapter_version=$chapterVersion"
        // getJSONArray makes reviews required. Inside each entry, every field except skill_type is
        // read with a get call and throws when missing.
        val reviews = request("GET", path).dataObject().getJSONArray("reviews")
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

    suspend fun submitGuidedChapterAttempt(slug: String, payload: GuidedAttemptPayload, preview: Boolean): GuidedAttemptResult {
        // These six fields are always sent; the ones below are added only when set.
        val body = JSONObject()
            .put("section_id", payload.sectionId)
            .put("activity_id", payload.activityId)
            .put("exercise_type", payload.exerciseType)
            .put("activity_cursor", payload.activityCursor)
            .put("replay_count", payload.replayCount)
            .put("hint_level", payload.hintLevel)
        // Each optional field is put only when non-null, so an unset field is absent from the body
        // rather than sent as null.
        payload.chapterVersion?.let { body.put("chapter_version", it) }
        payload.expectedGeneration?.let { body.put("expected_generation", it) }
        payload.clientAttemptId?.let { body.put("client_attempt_id", it) }
        payload.recallGroupId?.let { body.put("recall_group_id", it) }
        // The hint types are sorted, so the same set always produces the same array order.
        payload.hintTypes?.let { body.put("hint_types", JSONArray(it.sorted())) }
        payload.learningItemId?.let { body.put("learning_item_id", it) }
        payload.sentenceId?.let { body.put("sentence_id", it) }
        payload.referenceRecordingId?.let { body.put("reference_recording_id", it) }
        payload.speakerId?.let { body.put("speaker_id", it) }
        payload.firstAttemptCorrect?.let { body.put("first_attempt_correct", it) }
        payload.finalCorrect?.let { body.put("final_correct", it) }
        payload.selectedAnswerId?.let { body.put("selected_answer_id", it) }
        // An empty option list is left out entirely rather than sent as [].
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
        return GuidedAttemptResult(
            data.optStringOrNull("id") ?: data.optStringOrNull("attempt_id"),
            data.optStringOrNull("feedback") ?: outer.optStringOrNull("message"),
            data.optStringOrNull("review_variant")
        )
    }

    suspend fun updateChapter(chapterId: Long, isPinned: Boolean): Chapter {
        // Only is_pinned is sent. The updated chapter is read from data.chapter and throws when
        // absent.
        val response = request("PUT", "/chapters/$chapterId", JSONObject().put("is_pinned", isPinned))
        return parseChapter(response.dataObject().getJSONObject("chapter"))
    }

    suspend fun cards(): List<Card> {
        val response = request("GET", "/cards")
        // Uses the same data or cards lookup as chapters().
        return response.dataArray().mapObjects { parseCard(it) }
    }

    suspend fun nextCard(chapterId: Long? = null, starred: Boolean = false, skipId: Long? = null, excludeIds: List<Long> = emptyList(), repetition: Boolean = true): Card? {
        // Each filter becomes one query parameter. For example, chapterId 5, starred and
        // excludeIds [1, 2] give /study/next?chapter=5&starred=1&exclude[]=1&exclude[]=2.
        val params = mutableListOf<String>()
        chapterId?.let { params += "chapter=$it" }
        if (starred) params += "starred=1"
        // Repetition is sent only when turned off, as repetition=0. The default true adds nothing.
        if (!repetition) params += "repetition=0"
        skipId?.let { params += "skip=$it" }
        excludeIds.forEach { params += "exclude[]=$it" }
        // No query string is added when no filter is set, so the plain /study/next is requested.
        val path = "/study/next" + if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
        // A reply that holds only a message, such as when nothing is due, gives null here, and the
        // method then returns null.
        val data = request("GET", path).dataObjectOrNull()
        return data?.optJSONObject("card")?.let { parseCard(it) }
    }

    suspend fun studyCounts(): StudyCounts {
        // Always asks with starred=1. Each count is 0 when the server omits it.
        val data = request("GET", "/study/stats?starred=1").dataObject()
        return StudyCounts(
            data.optInt("due"),
            data.optInt("starred"),
            data.optInt("connect_ready")
        )
    }

    suspend fun starAllChapter(chapterId: Long): Chapter {
        // Stars every card in the chapter on the server and returns the chapter with its new
        // counts and star state.
        val response = request("POST", "/chapters/$chapterId/star")
        return parseChapter(response.dataObject().getJSONObject("chapter"))
    }

    suspend fun review(cardId: Long, outcome: String, chapterId: Long? = null, starred: Boolean = false): Card? {
        // Only the outcome is sent. The reply may carry the next card, and the result is null when
        // it has none or is just a message.
        val data = request("POST", "/cards/$cardId/review", JSONObject().put("outcome", outcome)).dataObjectOrNull()
        return data?.optJSONObject("card")?.let { parseCard(it) }
    }

    // The calls of TmtlApi that read and change cards, recordings and feedback.

    suspend fun toggleStar(cardId: Long): Card {
        // The server flips the star, so calling this twice restores the first state. The returned
        // card shows the new value.
        val json = request("POST", "/cards/$cardId/star")
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun cardStats(cardId: Long): CardStats {
        val json = request("GET", "/cards/$cardId/stats")
        val data = json.dataObject()
        val card = parseCard(data.getJSONObject("card"))
        // A card with no review history gets an empty list instead of a parse error.
        val reviews = data.optJSONArray("reviews")?.mapObjects(::parseReviewEvent) ?: emptyList()
        return CardStats(card, reviews)
    }

    suspend fun updateCard(
        cardId: Long,
        sourceText: String,
        translation: String,
        jyutping: String?,
        notes: String?,
        examples: String?,
        tags: String?,
        chapterIds: List<Long> = emptyList(),
    ): Card {
        // For jyutping, notes, examples and tags, a null value makes org.json's put remove the
        // key, so those fields are left out of the body rather than sent as null.
        val json = request(
            "PUT",
            "/cards/$cardId",
            JSONObject()
                .put("source_text", sourceText)
                .put("translation", translation)
                .put("jyutping", jyutping)
                .put("notes", notes)
                .put("examples", examples)
                .put("tags", tags)
                .put("chapters", JSONArray(chapterIds)),
        )
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun recordingQualityConfig(): RecordingQualityConfig? {
        // The path /recording-quality gets Cache-Control: no-store in requestResponse, so the
        // thresholds are always fetched fresh.
        val data = request("GET", "/recording-quality").dataObject()
        // A reply without a thresholds object yields null rather than an empty configuration.
        val values = data.optJSONObject("thresholds") ?: return null
        // Non-numeric threshold values are kept as NaN.
        val thresholds = values.keys().asSequence().associateWith { key ->
            values.opt(key).let { it as? Number }?.toDouble() ?: Double.NaN
        }
        // The final check belongs to RecordingQuality.validate, so its result, including any null,
        // is returned as given.
        return RecordingQuality.validate(
            version = data.optInt("contract_version"),
            revision = data.optString("revision"),
            values = thresholds,
        )
    }

    suspend fun uploadRecording(cardId: Long, file: File): Card {
        // Only a wav extension is labelled audio/wav. Every other file, whatever its extension, is
        // sent as audio/mp4.
        val mediaType = if (file.extension == "wav") "audio/wav" else "audio/mp4"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "recording",
                file.name,
                file.asRequestBody(mediaType.toMediaType()),
            )
        // When RecordingController.metadataFor has metadata for this file, it travels as JSON text
        // in the capture_metadata form part. Otherwise the part is left out.
        RecordingController.metadataFor(file)?.let { metadata ->
            body.addFormDataPart("capture_metadata", JSONObject(metadata.asMap()).toString())
        }
        val json = request(
            "POST",
            "/cards/$cardId/recording",
            body.build(),
        )
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun deleteRecording(cardId: Long): Card {
        // Removes the user's recording on the server and returns the updated card.
        val json = request("DELETE", "/cards/$cardId/recording")
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun requestRecording(cardId: Long): Card {
        // Asks the server for a recording of this card and returns the card with its updated
        // request state.
        val json = request("POST", "/cards/$cardId/recording-request")
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun sendFeedback(
        message: String,
        kind: String? = null,
        chapterId: Long? = null,
        cardId: Long? = null,
        context: Map<String, Any?>? = null,
    ) {
        val body = JSONObject()
            .put("message", message)
            .put("app_version", BuildConfig.VERSION_NAME)
        kind?.let { body.put("kind", it) }
        chapterId?.let { body.put("chapter_id", it) }
        cardId?.let { body.put("card_id", it) }
        // The context map is turned into a JSON object; null values in the map follow org.json's
        // handling.
        context?.let { body.put("context", JSONObject(it)) }
        request("POST", "/feedback", body)
    }

    suspend fun saveAdminComment(catalogItemId: Long, kind: String, body: String): RecordingCatalogItem {
        // The comment is tied to a catalog item, not a card. The reply returns that item with its
        // fields decoded.
        val payload = JSONObject()
            .put("catalog_item_id", catalogItemId)
            .put("kind", kind)
            .put("body", body)
        val response = request("POST", "/admin/recordings/comment", payload)
        return parseCatalogItem(response.dataObject().getJSONObject("catalog_item"))
    }

    suspend fun adminWorkspace(tab: String = "requested", query: String = ""): AdminWorkspace {
        // The tab value is inserted as given. Only the search text is URL-encoded, and only when
        // it is not blank.
        val path = StringBuilder("/admin/recordings?tab=")
        path.append(tab)
        if (query.isNotBlank()) {
            // URLEncoder encodes a space as a plus sign, which the query string reads as a space.
            path.append("&q=").append(URLEncoder.encode(query, "UTF-8"))
        }
        val data = request("GET", path.toString()).dataObject()
        // The card list may be returned under either "cards" or "recorded".
        val cards = (data.optJSONArray("cards") ?: data.optJSONArray("recorded"))
            ?.mapObjects { item ->
                AdminRecordedCard(
                    parseCatalogItem(item.getJSONObject("catalog_item"), item.optJSONArray("admin_comments")),
                    item.optJSONArray("recordings")?.mapObjects(::parseRecording).orEmpty(),
                    item.optString("status", "available"),
                )
            }.orEmpty()
        // The server's tab wins over the requested one, so the caller can show which tab was
        // actually served.
        val responseTab = data.optString("tab", tab)
        // When all_count is missing, missing_count stands in, and 0 is used when both are missing.
        val allCount = data.optInt("all_count", data.optInt("missing_count"))
        val requestedCount = data.optInt("requested_count")
        // Without complete_count, the complete tab counts its own cards. For example, 12 cards on
        // the complete tab give 12, and any other tab gives 0.
        val completeCount = data.optInt("complete_count", if (tab == "complete") cards.size else 0)
        val missingCount = data.optInt("missing_count")
        val missingCard = data.optJSONObject("missing_card")?.let { parseCard(it) }
        return AdminWorkspace(
            responseTab,
            allCount,
            requestedCount,
            completeCount,
            cards,
            missingCount,
            missingCard,
            cards,
        )
    }

    suspend fun adminFeedback(status: String = "new"): AdminFeedbackWorkspace {
        // The status goes into the query unencoded.
        val data = request("GET", "/admin/feedback?status=$status").dataObject()
        val counts = data.optJSONObject("counts") ?: JSONObject()
        // Counts are always returned for these four statuses; a status the server leaves out
        // counts 0.
        val countsByStatus = listOf("new", "processing", "implemented", "denied")
            .associateWith { counts.optInt(it) }
        val responseStatus = data.optString("status", status)
        // A reply without a feedback array gives an empty list.
        val entries = data.optJSONArray("feedback")?.mapObjects(::parseAdminFeedback).orEmpty()
        return AdminFeedbackWorkspace(responseStatus, countsByStatus, entries)
    }

    suspend fun updateAdminFeedback(feedbackId: Long, status: String): AdminFeedbackItem {
        val path = "/admin/feedback/$feedbackId"
        // Only the new status is sent. The reply returns the updated item under data.feedback.
        val payload = JSONObject().put("status", status)
        val response = request("PATCH", path, payload)
        return parseAdminFeedback(response.dataObject().getJSONObject("feedback"))
    }

    suspend fun uploadAdminRecording(catalogItemId: Long, file: File): RecordingCatalogItem {
        // The catalog id is sent as a text form part next to the audio file. Audio labelling
        // follows the same wav rule as uploadRecording.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("catalog_item_id", catalogItemId.toString())
            .addFormDataPart(
                "recording",
                file.name,
                file.asRequestBody((if (file.extension == "wav") "audio/wav" else "audio/mp4").toMediaType()),
            )
            .build()
        val response = request("POST", "/admin/recordings", body)
        return parseCatalogItem(response.dataObject().getJSONObject("catalog_item"))
    }

    /**
     * Takes the comments separately because adminWorkspace keeps them beside the catalog item, not
     * inside it.
     */
    private fun parseCatalogItem(json: JSONObject, comments: JSONArray? = null): RecordingCatalogItem {
        return RecordingCatalogItem(
            json.getLong("id"),
            json.optString("source_text").decodeCardText(),
            json.optString("translation").decodeCardText(),
            json.optString("jyutping").decodeCardText(),
            comments?.mapObjects { comment ->
                AdminComment(
                    comment.optString("kind"),
                    comment.optString("body"),
                    comment.optStringOrNull("admin_name"),
                )
            }.orEmpty(),
        )
    }

    suspend fun deleteAdminRecording(recordingId: Long) {
        // The reply body is ignored. Only an error status makes this throw.
        request("DELETE", "/admin/recordings/$recordingId")
    }

    suspend fun connectCards(chapterId: Long?, excludeIds: List<Long> = emptyList()): List<ConnectCard> {
        // The query is built only from the filters present. For example, chapter 3 excluding 4 and
        // 5 gives ?chapter=3&exclude=4,5, and with no filters the plain /connect is requested.
        val query = buildList {
            chapterId?.let { add("chapter=$it") }
            if (excludeIds.isNotEmpty()) add("exclude=${excludeIds.joinToString(",")}")
        }.takeIf { it.isNotEmpty() }?.joinToString("&", prefix = "?").orEmpty()
        val json = request("GET", "/connect$query")
        // A reply without cards gives an empty round rather than an error.
        val cards = json.dataObject().optJSONArray("cards") ?: return emptyList()
        return cards.mapObjects { card ->
            ConnectCard(
                id = card.getLong("id"),
                english = card.optString("english").decodeCardText(),
                cantonese = card.optString("cantonese").decodeCardText(),
                jyutping = card.optString("jyutping").decodeCardText(),
                audioUrls = card.optJSONArray("audio_urls")?.let { array ->
                    buildList {
                        // Blank URLs are dropped, so every entry in audioUrls has some text.
                        for (i in 0 until array.length()) {
                            val url = array.optString(i)
                            if (url.isNotBlank()) add(url)
                        }
                    }
                }.orEmpty()
            )
        }
    }

    suspend fun completeConnectRound(cardIds: List<Long>) {
        request("POST", "/connect/complete", JSONObject().put("cards", JSONArray(cardIds)))
    }

    /**
     * Runs on the IO dispatcher because execute() blocks. The whole body is read into memory and
     * written to target, replacing what the file held.
     */
    suspend fun downloadAudio(url: String, target: File): File = withContext(Dispatchers.IO) {
        val resolved = resolveAudioUrl(url)
        val builder = Request.Builder()
            .url(resolved)
        // The bearer token is attached only when the URL has the same scheme, host and port as the
        // API. Audio on any other host is fetched without it.
        val request = if (isApiOrigin(resolved)) builder.applyAuth().build() else builder.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status throws with the code; the file is not written.
                throw IllegalStateException("Audio request failed (${response.code})")
            }
            target.writeBytes(response.body?.bytes() ?: throw IllegalStateException("Audio response was empty"))
        }
        target
    }

    fun resolveAudioUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            BuildConfig.API_BASE_URL.substringBefore("/api/").trimEnd(*charArrayOf()) + "/" + url.trimStart(*charArrayOf())
        }

    /**
     * Shortcut for calls that need only the JSON, not the ETag or the status code.
     */
    private suspend fun request(method: String, path: String, body: Any? = null, authenticated: Boolean = true): JSONObject =
        requestResponse(method, path, body, authenticated).json

    /**
     * All network traffic of this class passes here. The path is appended to the base URL as is,
     * so callers must encode their own segments and query values.
     */
    internal suspend fun requestResponse(
        method: String,
        path: String,
        payload: Any? = null,
        authenticated: Boolean = true,
        v2: Boolean = false,
        ifNoneMatch: String? = null
    ): ApiResponse = withContext(Dispatchers.IO) {
        val requestBody = when (payload) {
            // POST, PUT and PATCH always get a body. OkHttp rejects these methods without one, so
            // calls with no payload, such as logout, send an empty body.
            null -> if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
            is JSONObject -> payload.toString().toRequestBody(TmtlApi.JSON_MEDIA_TYPE)
            is RequestBody -> payload
            else -> error("Unsupported request body")
        }
        // A trailing slash on the base is removed so that paths starting with / do not produce a
        // double slash.
        val baseUrl = (if (v2) v2BaseUrl() else BuildConfig.API_BASE_URL).trimEnd('/')
        val requestBuilder = Request.Builder()
            .url("$baseUrl$path")
            .method(method, requestBody)
            .header("Accept", "application/json")
        // The path must match exactly. A query string added to this path would skip the no-store
        // header.
        if (path == "/recording-quality") {
            requestBuilder.header("Cache-Control", "no-store")
        }
        ifNoneMatch?.let { requestBuilder.header("If-None-Match", it) }
        // JSON bodies get an explicit Content-Type. Multipart and empty bodies keep whatever
        // OkHttp derives.
        if (payload is JSONObject) {
            requestBuilder.header("Content-Type", "application/json")
        } 
        // Unauthenticated calls send no Authorization header even when a token is stored.
        if (authenticated) {
            requestBuilder.applyAuth()
        }
        val request = requestBuilder.build()

        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = if (raw.isBlank()) {
                JSONObject()
            } else {
                // A body that is not a JSON object becomes an empty object instead of failing.
                // Callers then see missing keys and their defaults.
                runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            }
            // A 304 counts as success here, so If-None-Match callers receive the code and can use
            // their cache.
            if (!response.isSuccessful && response.code != 304) {
                // Only a 409 whose data holds a generation is treated as a progress conflict. Any
                // other 409 falls through to the general error.
                if (response.code == 409 && json.optJSONObject("data")?.has("generation") == true) {
                    throw GuidedProgressConflictException(json.optString("message", "Chapter progress changed. Reopen the chapter to refresh."))
                }
                // The server's message is shown when present. Otherwise the text names the HTTP
                // status code.
                throw IllegalStateException(
                    json.optString("message").ifBlank { "Server error (${response.code}). The error was logged." }
                )
            }
            // The ETag header is kept so that v2 callers can send it back as If-None-Match.
            ApiResponse(json, response.header("ETag"), response.code)
        }
    }

    private fun v2BaseUrl(): String =
        BuildConfig.API_BASE_URL.replace(Regex(""), "")

    private fun isApiOrigin(url: String): Boolean {
        // A URL that cannot be parsed counts as foreign, so no token is attached to it.
        val target = url.toHttpUrlOrNull() ?: return false
        val api = BuildConfig.API_BASE_URL.toHttpUrlOrNull() ?: return false
        // Path and query are ignored. Only scheme, host and port must match; for example, http and
        // https on the same host do not match.
        return target.scheme == api.scheme && target.host == api.host && target.port == api.port
    }

    private fun Request.Builder.applyAuth(): Request.Builder {
        // When no token is stored the builder is returned unchanged.
        tokenStore.get()?.let { header("Authorization", "Bearer $it") }
        return this
    }

    /**
     * URLEncoder form-encodes spaces as plus signs, which a path would keep literally. They become
     * %20, and a real plus sign in the value was already encoded as %2B. For example, "my chapter"
     * becomes my%20chapter.
     */
    private fun pathSegment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun previewPath(path: String, preview: Boolean): String =
        if (preview) "$path?preview=1" else path

    /**
     * showCantoneseCharacters defaults to true when the field is missing. isAdmin and
     * canSwitchModes default to false.
     */
    private fun parseUser(json: JSONObject): User =
        User(
            id = json.getLong("id"),
            name = json.optString("name").decodeCardText(),
            email = json.optString("email"),
            isAdmin = json.optBoolean("is_admin"),
            canSwitchModes = json.optBoolean("can_switch_modes"),
            showCantoneseCharacters = json.optBoolean("show_cantonese_characters", true)
        )
    private fun parseGuidedV2Response(
        response: ApiResponse,
        fallbackSlug: String,
        fallbackStep: GuidedStepDescriptor? = null
    ): GuidedV2Response {
        // 304: the cached manifest is still current
        if (response.code == 304) return GuidedV2Response(null, "", response.etag, true, fallbackStep, null, 0, null)
        // Both the v2 data wrapper and a bare object are accepted.
        val root = response.json.dataObject()
        val manifest = root.optJSONObject("manifest")
        // The step may sit under three spellings. The root itself is used as the step only when
        // the caller supplied a fallback descriptor, as guidedV2Step does.
        val stepJson = root.optJSONObject("current_step")
            ?: root.optJSONObject("currentStep")
            ?: root.optJSONObject("step")
            ?: root.takeIf { fallbackStep != null }
        // A step takes priority. Without one, a full chapter object is used, and with neither the
        // response has no chapter.
        val chapter = stepJson?.let { parseV2Step(it, manifest, fallbackSlug) }
            ?: root.optJSONObject("chapter")?.let { parseGuidedChapter(it, fallbackSlug) }
        // The descriptor comes from the step JSON when present, else from the descriptor the
        // caller supplied.
        val currentDescriptor = stepJson?.let(::parseStepDescriptor) ?: fallbackStep
        // The first of these three keys that holds an object describes the next step, which
        // callers can fetch ahead of time.
        val next = listOf("next_step", "nextStep", "next_step_descriptor")
            .firstNotNullOfOrNull { root.optJSONObject(it) }
            ?.let(::parseStepDescriptor)
        val progressJson = root.optJSONObject("progress") ?: root.optJSONObject("current_progress")
        // Top-level generation and progress override what came inside the step or chapter, and
        // progress is stamped with that generation.
        val responseChapter = chapter?.let { parsed ->
            val generation = root.optLong("generation", parsed.generation)
            val progress = progressJson?.let { parseGuidedChapterProgress(it, parsed.version) }
                ?: parsed.progress
            parsed.copy(progress = progress?.copy(generation = generation), generation = generation)
        }
        val manifestSource = manifest ?: root
        // The revision is taken from revision, then version, then the chapter version, then 1, and
        // raised to at least 1. For example, a manifest with version 4 and no revision gives 4.
        val manifestRevision = manifestSource.optInt("revision", manifestSource.optInt("version", responseChapter?.version ?: 1)).coerceAtLeast(1)
        return GuidedV2Response(
            chapter = responseChapter,
            rawJson = response.json.toString(),
            etag = response.etag,
            notModified = false,
            currentStep = currentDescriptor,
            nextStep = next,
            manifestRevision = manifestRevision,
            progressJson = progressJson?.toString()
        )
    }

    /**
     * The key is read from step_key, then key. The revision, like the other revisions here, is at
     * least 1.
     */
    private fun parseStepDescriptor(json: JSONObject): GuidedStepDescriptor = GuidedStepDescriptor(
        key = json.optString("step_key", json.optString("key", json.optString(""))),
        revision = json.optInt("revision", json.optInt("version", 1)).coerceAtLeast(1),
        etag = json.optStringOrNull("etag")
    )

    private fun parseV2Step(step: JSONObject, manifest: JSONObject?, fallbackSlug: String): GuidedChapter {
        // A step that carries full sections is already a chapter, so it is parsed as one.
        step.optJSONArray("sections")?.let { return parseGuidedChapter(step, fallbackSlug) }
        // Otherwise the activity definition may sit under activity or definition, or be the step
        // itself.
        val activity = step.optJSONObject("activity") ?: step.optJSONObject("definition") ?: step
        val sectionId = step.optString("section_id", activity.optString("section_id", "section-1"))
        val stepKey = step.optString("step_key", step.optString("key", activity.optString("", "step-1")))
        // References are read from either spelling of content_references. As a last resort they
        // are built from item_ids and sentence_ids, and that map is empty when both are missing.
        val references = activity.optJSONObject("content_references")?.stringListMap()
            ?: activity.optJSONObject("contentReferences")?.stringListMap()
            ?: buildMap {
                activity.optJSONArray("item_ids")?.let { put("item_ids", it.stringList()) }
                activity.optJSONArray("sentence_ids")?.let { put("sentence_ids", it.stringList()) }
            }
        // Content may come from the step, from the activity, or be rebuilt from a flat resources
        // array.
        val content = step.optJSONObject("content")
            ?: activity.optJSONObject("content")
            ?: resourcesAsContent(step.optJSONArray("resources"))
        // The version falls back to the manifest's version, then 1, and is never below 1.
        val version = step.optInt("chapter_version", manifest?.optInt("version", 1) ?: 1).coerceAtLeast(1)
        // The step becomes a chapter of exactly one section holding exactly one activity, whose id
        // is the step key. Progress code can then treat a v2 step like an older chapter.
        val section = GuidedChapterSection(
            id = sectionId,
            title = step.optString("section_title", sectionId).decodeCardText(),
            orderIndex = step.optInt("section_order", 0),
            activities = listOf(
                GuidedChapterActivity(
                    id = stepKey,
                    sectionId = sectionId,
                    type = activity.optString("type", step.optString("exercise_type", "unknown")),
                    orderIndex = step.optInt("order_index", 0),
                    contentReferences = references,
                    settings = activity.optJSONObject("settings")?.stringMap().orEmpty(),
                    completionRule = activity.optString("completion_rule")
                )
            )
        )
        return GuidedChapter(
            slug = step.optString("slug", fallbackSlug),
            version = version,
            title = manifest?.optString("title", step.optString("title", fallbackSlug))?.decodeCardText() ?: "",
            situation = (manifest?.optString("situation") ?: "").decodeCardText(),
            difficulty = (manifest?.optString("difficulty") ?: "").decodeCardText(),
            outcomes = manifest?.optJSONArray("outcomes")?.stringList().orEmpty(),
            sections = listOf(section),
            content = content?.let(::parseGuidedChapterContent) ?: GuidedChapterContent(),
            progress = step.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, version) })
    }

    /**
     * Parsers that turn JSON payloads for learning paths, guided chapters, their sections,
     * activities, content, dialogues and recordings into model objects.
     */

    fun parseLearningPath(json: JSONObject): LearningPath = LearningPath(
        id = json.getLong("id"),
        name = json.optString("name").decodeCardText(),
        sourceLanguage = json.optString("source_language").decodeCardText(),
        targetLanguage = json.optString("target_language").decodeCardText(),
    )

    // Splits a flat resource list into a content payload of learning items and sentences.
    private fun resourcesAsContent(resources: JSONArray?): JSONObject? {
        // No resource array means no content. parseV2Step then uses an empty GuidedChapterContent.
        if (resources == null) return null
        val items = JSONArray()
        val sentences = JSONArray()
        for (index in 0 until resources.length()) {
            val resource = resources.optJSONObject(index) ?: continue
            // Each resource is copied through its JSON text, so the fields added below do not
            // change the reply's own objects.
            val mapped = JSONObject(resource.toString())
            // The kind is read from kind, then type, and defaults to word. Only the value sentence
            // goes to sentences; every other kind becomes a learning item.
            val kind = mapped.optString("kind", mapped.optString("type", "word"))
            mapped.put("id", mapped.optString("id", mapped.optString("resource_id")))
            // The v2 field names are mapped onto the names parseGuidedChapterContent reads, but
            // only where those names are missing. For example, target_text fills cantonese unless
            // cantonese is already set.
            if (!mapped.has("cantonese")) mapped.put("cantonese", mapped.optString("target_text"))
            if (!mapped.has("english")) mapped.put("english", mapped.optString("source_text"))
            if (!mapped.has("jyutping")) mapped.put("jyutping", mapped.optString("transliteration"))
            if (kind == "sentence") sentences.put(mapped) else items.put(mapped)
        }
        return JSONObject()
            .put("learning_items", items)
            .put("sentences", sentences)
    }

    fun parseGuidedChapterSummary(json: JSONObject): GuidedChapterSummary {
        // A version of 0 or below, or a missing version, becomes 1.
        val version = json.optInt("version", 1).coerceAtLeast(1)
        // The slug is read from slug, then id; when both are blank it is built from the version,
        // as in chapter-1.
        val slug = json.optString("slug", json.optString("id")).ifBlank { "chapter-$version" }
        return GuidedChapterSummary(
            slug = slug,
            version = version,
            title = json.optString("title", json.optString("name")).decodeCardText(),
            situation = json.optString("situation", json.optString("description")).decodeCardText(),
            difficulty = json.optString("difficulty").decodeCardText(),
            activityCount = json.optInt("activity_count", 0).coerceAtLeast(0),
            legacyChapterId = json.optLong("chapter_id").takeIf { it > 0L }
                ?: json.optLong("legacy_chapter_id").takeIf { it > 0L },
            previewOnly = guidedSummaryIsPreviewOnly(
                isDraft = json.optBoolean("is_draft"),
                status = json.optStringOrNull("status"),
                contentStatus = json.optStringOrNull("content_status")
            ),
            progress = json.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, version) }
                ?: json.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, version) },
        )
    }

    private fun parseGuidedChapter(json: JSONObject, fallbackSlug: String): GuidedChapter {
        // Same version rule as the summaries: at least 1.
        val version = json.optInt("version", 1).coerceAtLeast(1)
        val sections = json.optJSONArray("sections")?.let { array ->
            array.mapObjects { sectionJson ->
                val sectionId = sectionJson.optString("id", "section-${sectionJson.optInt("order_index")}")
                GuidedChapterSection(
                    id = sectionId,
                    title = sectionJson.optString("title", sectionId).decodeCardText(),
                    outcome = sectionJson.optString("outcome").decodeCardText(),
                    orderIndex = sectionJson.optInt("order_index", sectionJson.optInt("order", 0)),
                    activities = sectionJson.optJSONArray("activities")?.mapObjects { activityJson ->
                        GuidedChapterActivity(
                            id = activityJson.optString("id", "activity-${activityJson.optInt("order_index")}"),
                            sectionId = sectionId,
                            type = activityJson.optString("type", "unknown"),
                            orderIndex = activityJson.optInt("order_index", activityJson.optInt("order", 0)),
                            contentReferences = activityJson.optJSONObject("content_references")?.stringListMap()
                                ?: activityJson.optJSONObject("contentReferences")?.stringListMap()
                                ?: emptyMap(),
                            settings = activityJson.optJSONObject("settings")?.stringMap().orEmpty(),
                            completionRule = activityJson.optString(
                                "completion_rule",
                                activityJson.optString("completionRule")
                            ),
                        )
                    }.orEmpty(),
                )
            }
        }.orEmpty()
        val progress = json.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, version) }
            ?: json.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, version) }
        // The slug requested by the caller stands in when the reply has none. Outcomes fall back
        // to learner_outcomes.
        return GuidedChapter(
            slug = json.optString("slug", fallbackSlug),
            version = version,
            title = json.optString("title", json.optString("name")).decodeCardText(),
            situation = json.optString("situation", json.optString("description")).decodeCardText(),
            difficulty = json.optString("difficulty").decodeCardText(),
            outcomes = json.optJSONArray("outcomes")?.stringList()
                ?: json.optJSONArray("learner_outcomes")?.stringList()
                ?: emptyList(),
            sections = sections,
            content = json.optJSONObject("content")?.let(::parseGuidedChapterContent)
                ?: GuidedChapterContent(),
            progress = progress,
            generation = json.optLong("generation", 0L),
        )
    }

    private fun parseGuidedChapterContent(json: JSONObject): GuidedChapterContent {
        // Items with a blank id are dropped, and the remaining ones are keyed by id. When two
        // items share an id, the later one wins.
        val items = json.optJSONArray("learning_items")?.let { array ->
            array.mapObjects { itemJson ->
                GuidedLearningItem(
                    id = itemJson.optString("id"),
                    resourceId = itemJson.optString("resource_id", itemJson.optString("id")),
                    cardId = itemJson.optLong("card_id").takeIf { it > 0L },
                    starred = itemJson.optBoolean("starred"),
                    type = itemJson.optString("type", "word"),
                    cantonese = itemJson.optString("cantonese").decodeCardText(),
                    jyutping = itemJson.optString("jyutping").decodeCardText(),
                    english = itemJson.optString("english", itemJson.optString("primary_english")).decodeCardText(),
                    senses = itemJson.optJSONArray("senses")
                        ?.mapObjects { senseJson -> senseJson.optString("english_gloss").decodeCardText() }
                        ?: emptyList(),
                    recordings = itemJson.optJSONArray("recordings")?.mapObjects(::parseGuidedRecording) ?: emptyList()
                )
            }.filter { it.id.isNotBlank() }.associateBy { it.id }
        }.orEmpty()
        // Sentences follow the same rules as items: blank ids are dropped, the last duplicate wins
        // and a non-positive card id becomes null.
        val sentences = json.optJSONArray("sentences")?.let { array ->
            array.mapObjects { itemJson ->
                GuidedSentence(
                    id = itemJson.optString("id"),
                    resourceId = itemJson.optString("resource_id", itemJson.optString("id")),
                    cardId = itemJson.optLong("card_id").takeIf { it > 0L },
                    starred = itemJson.optBoolean("starred"),
                    cantonese = itemJson.optString("cantonese").decodeCardText(),
                    jyutping = itemJson.optString("jyutping").decodeCardText(),
                    english = itemJson.optString("english").decodeCardText(),
                    communicativeIntent = itemJson.optString("communicative_intent").decodeCardText(),
                    linkedItemIds = itemJson.optJSONArray("linked_item_ids")?.stringList() ?: emptyList(),
                    recordings = itemJson.optJSONArray("recordings")?.mapObjects(::parseGuidedRecording) ?: emptyList(),
                )
            }.filter { it.id.isNotBlank() }.associateBy { it.id }
        }.orEmpty()
        // Turns are sorted by order index, so a dialogue plays in order even when the reply lists
        // its turns out of order.
        val dialogues = json.optJSONArray("dialogues")?.let { array ->
            array.mapObjects { dialogueJson ->
                GuidedDialogue(
                    id = dialogueJson.optString("id"),
                    purpose = dialogueJson.optString("purpose").decodeCardText(),
                    learnerRole = dialogueJson.optStringOrNull("learner_role"),
                    systemRole = dialogueJson.optStringOrNull("system_role"),
                    turns = dialogueJson.optJSONArray("turns")?.mapObjects { turnJson ->
                        GuidedDialogueTurn(
                            id = turnJson.optString("id", "turn-${turnJson.optInt("order_index")}"),
                            orderIndex = turnJson.optInt("order_index", turnJson.optInt("order", 0)),
                            speakerRole = turnJson.optString("speaker_role", "staff"),
                            sentenceId = turnJson.optStringOrNull("sentence_id")
                                ?: turnJson.optStringOrNull("system_sentence_id"),
                            expectedIntent = turnJson.optStringOrNull("expected_intent"),
                            acceptedModelSentenceIds = turnJson.optJSONArray("accepted_model_sentence_ids")?.stringList()
                                ?: emptyList(),
                        )
                    }.orEmpty().sortedBy { it.orderIndex },
                )
            }.filter { it.id.isNotBlank() }.associateBy { it.id }
        }.orEmpty()
        return GuidedChapterContent(
            items = items,
            sentences = sentences,
            dialogues = dialogues,
        )
    }

    /**
     * The audio URL is read from audio_url, then url, then signed_url. The size and speaker id
     * become null when 0 or below, and approved defaults to false.
     */
    fun parseGuidedRecording(json: JSONObject): GuidedRecording = GuidedRecording(
        id = json.optString("id", json.optString("recording_key")),
        audioUrl = json.optString("audio_url", json.optString("url", json.optString("signed_url"))),
        revision = json.optInt("revision", 1).coerceAtLeast(1),
        sha256 = json.optStringOrNull("sha256") ?: json.optStringOrNull("hash"),
        byteSize = json.optLong("byte_size", json.optLong("size")).takeIf { it > 0L },
        recordingKey = json.optStringOrNull("recording_key"),
        style = json.optStringOrNull("style"),
        speakerId = json.optLong("speaker_id").takeIf { it > 0L },
        speakerName = json.optStringOrNull("speaker_name"),
        approved = json.optBoolean("approved", false),
    )

    /**
     * The caller's version is used only when neither chapter_version nor version is present.
     */
    private fun parseGuidedChapterProgress(json: JSONObject, fallbackVersion: Int): GuidedChapterProgress {
        // Only current_activity_id decides how the checkpoint is grouped. The activity_id fallback
        // below does not apply to the grouping.
        val currentActivityId = json.optStringOrNull("current_activity_id")
        return GuidedChapterProgress(
            chapterVersion = json.optInt("chapter_version", json.optInt("version", fallbackVersion)),
            generation = json.optLong("generation", 0L),
            status = json.optString("status", "not_started"),
            currentSectionId = json.optStringOrNull("current_section_id")
                ?: json.optStringOrNull("section_id"),
            currentActivityId = currentActivityId ?: json.optStringOrNull("activity_id"),
            completedActivityIds = json.optJSONArray("completed_activity_ids")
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

    /**
     * Arrays become cleaned string lists, and a single string becomes a one-element list. Numbers,
     * objects and nulls are skipped.
     */
    private fun JSONObject.stringListMap(): Map<String, List<String>> {
        val result = linkedMapOf<String, List<String>>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            when (value) {
                is JSONArray -> result[key] = value.stringList()
                is String -> result[key] = listOf(value).map { it.decodeCardText() }
                else -> Unit
            }
        }
        return result
    }

    /**
     * Each value is kept as its JSON text, so a number 3 becomes "3" and a nested object becomes
     * its JSON string; nulls are left out.
     */
    private fun JSONObject.stringMap(): Map<String, String> {
        val result = linkedMapOf<String, String>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            if (value != null && value != JSONObject.NULL) {
                result[key] = value.toString()
            }
        }
        return result
    }

    // Plain values are grouped under the current activity, or under their own key when none is given.
    private fun JSONObject.guidedCheckpoint(currentActivityId: String?): Map<String, Map<String, String>> {
        val result = linkedMapOf<String, Map<String, String>>()
        // Nested objects are stored under their own key as activity entries. Plain values are
        // merged into one entry. For example, with current activity a1, {"a0": {"x": 1}, "step":
        // 2} gives {"a0": {"x": "1"}, "a1": {"step": "2"}}.
        keys().forEach { key ->
            val value = opt(key)
            when (value) {
                is JSONObject -> result[key] = value.checkpointFields()
                is JSONArray,
                is String,
                is Number,
                is Boolean -> {
                    // When no current activity is known, each plain value forms its own entry
                    // keyed by its field name.
                    val targetActivityId = currentActivityId ?: key
                    val current = result[targetActivityId].orEmpty()
                    // Arrays are flattened to comma-joined text, so ["b", "c"] is stored as "b,c".
                    result[targetActivityId] = current + (key to if (value is JSONArray) value.stringList().joinToString(",") else value.toString())
                }
                else -> Unit
            }
        }
        return result
    }

    /**
     * Flattens one activity's checkpoint to text values, so toJsonObject can later send them back
     * as strings.
     */
    private fun JSONObject.checkpointFields(): Map<String, String> {
        val result = linkedMapOf<String, String>()
        keys().forEach { key ->
            when (val value = opt(key)) {
                is JSONArray -> result[key] = value.stringList().joinToString(",")
                is JSONObject -> result[key] = value.toString()
                null, JSONObject.NULL -> Unit
                else -> result[key] = value.toString()
            }
        }
        return result
    }

    /**
     * Inverse of guidedCheckpoint for sending: each activity's text map becomes a nested JSON
     * object.
     */
    private fun Map<String, Map<String, String>>.toJsonObject(): JSONObject {
        val result = JSONObject()
        forEach { (key, nested) -> result.put(key, JSONObject(nested)) }
        return result
    }

    /**
     * Blank entries and the text null are dropped, and the rest are decoded. For example, ["a",
     * "", "null"] gives ["a"].
     */
    private fun JSONArray.stringList(): List<String> {
        return (0 until length())
            .mapNotNull { optString(it).takeIf { value -> value.isNotBlank() && value != "null" } }
            .map { it.decodeCardText() }
    }

    internal fun parseTag(json: JSONObject): Tag {
        return Tag(
            id = json.getLong("id"),
            name = json.optString("name").decodeCardText()
        )
    }

    /**
     * A JSON null parent_id, or an id of 0 or below, means the chapter has no parent. The star
     * state defaults to empty.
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

    /**
     * Only the id is required. Every other field falls back to empty text, false, 0 or an empty
     * list, so partial card replies still parse.
     */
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
            starred = json.optBoolean("starred"),
            tags = json.optJSONArray("tags")?.mapObjects(::parseTag) ?: emptyList(),
            chapters = json.optJSONArray("chapters")?.mapObjects(::parseChapter) ?: emptyList(),
            learningPath = learningPath,
            reviewCount = json.optInt("review_count"),
            correctCount = json.optInt("correct_count"),
            incorrectCount = json.optInt("incorrect_count"),
            intervalMinutes = json.optInt("interval_minutes"),
            sentenceConnections = json.optJSONArray("sentence_connections")?.mapObjects(::parseCardConnection) ?: emptyList(),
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
     * The id defaults to 0, and a blank name becomes Recording.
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
                RecordingQualityReport(
                    revision = q.optStringOrNull("config_revision"),
                    status = q.optString("status"),
                    flags = q.optJSONArray("quality_flags")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                    uncertainty = q.optJSONArray("uncertainty")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                    metrics = q.optJSONObject("metrics")?.let { m ->
                        m.keys().asSequence().associateWith { (m.opt(it) as? Number)?.toDouble() ?: Double.NaN }
                    } ?: emptyMap()
                )
            }
        )

    /**
     * Every text field is decoded. Segments appear both at the top level and inside each token,
     * and both use the same segment shape.
     */
    private fun parseJyutpingAnnotation(json: JSONObject): JyutpingAnnotation =
        JyutpingAnnotation(
            text = decodeCardText(json.optString("text")),
            segments = json.optJSONArray("segments")?.mapObjects { segment ->
                JyutpingSegment(
                    text = decodeCardText(segment.optString("text")),
                    ruleId = segment.optStringOrNull("rule_id")
                )
            }.orEmpty(),
            tokens = json.optJSONArray("tokens")?.mapObjects { token ->
                JyutpingToken(
                    text = decodeCardText(token.optString("text")),
                    isSyllable = token.optBoolean("is_syllable"),
                    segments = token.optJSONArray("segments")?.mapObjects { segment ->
                        JyutpingSegment(
                            text = decodeCardText(segment.optString("text")),
                            ruleId = segment.optStringOrNull("rule_id")
                        )
                    }.orEmpty()
                )
            }.orEmpty(),
            rules = json.optJSONArray("rules")?.mapObjects { rule ->
                JyutpingRule(
                    id = rule.optString("id"),
                    title = decodeCardText(rule.optString("title")),
                    category = decodeCardText(rule.optString("category")),
                    summary = decodeCardText(rule.optString("summary")),
                    instruction = decodeCardText(rule.optString("instruction")),
                    example = decodeCardText(rule.optString("example")),
                    exampleBefore = decodeCardText(rule.optString("exampleBefore")),
                    exampleFocus = decodeCardText(rule.optString("exampleFocus")),
                    exampleAfter = decodeCardText(rule.optString("exampleAfter")),
                    ipa = decodeCardText(rule.optString("ipa")),
                    colorIndex = rule.optInt("color_index")
                )
            }.orEmpty()
        )

    /**
     * A comment without a kind counts as public.
     */
    internal fun parseAdminComment(json: JSONObject): AdminComment =
        AdminComment(
            kind = json.optString("kind", "public"),
            body = decodeCardText(json.optString("body")),
            adminName = json.optStringOrNull("admin_name")
        )

    /**
     * The id is required. The rating and the timestamp stay as the raw strings from the reply.
     */
    internal fun parseReviewEvent(json: JSONObject): ReviewEvent =
        ReviewEvent(
            id = json.getLong("id"),
            rating = json.optString("rating"),
            reviewedAt = json.optString("reviewed_at"),
            intervalMinutes = json.optInt("interval_minutes")
        )

    /**
     * Missing fields fall back to kind general, source web and status new. The context label falls
     * back to content_label.
     */
    internal fun parseAdminFeedback(json: JSONObject): AdminFeedbackItem =
        AdminFeedbackItem(
            id = json.getLong("id"),
            message = decodeCardText(json.optString("message")),
            kind = json.optString("kind", "general"),
            source = json.optString("source", "web"),
            appVersion = json.optStringOrNull("app_version"),
            status = json.optString("status", "new"),
            createdAt = json.optStringOrNull("created_at"),
            context = json.optJSONObject("context")?.let { context ->
                FeedbackContext(
                    type = context.optString("type"),
                    label = decodeCardText(context.optString("label", context.optString("content_label"))),
                    translation = context.optStringOrNull("translation")?.let(::decodeCardText),
                    jyutping = context.optStringOrNull("jyutping")?.let(::decodeCardText),
                    chapterSlug = context.optStringOrNull("chapter_slug"),
                    activityId = context.optStringOrNull("activity_id"),
                    activityType = context.optStringOrNull("activity_type"),
                    stepNumber = if (context.has("step_number")) context.optInt("step_number") else null,
                    stepTotal = if (context.has("step_total")) context.optInt("step_total") else null,
                    contentId = context.optStringOrNull("content_id"),
                    visibleText = context.optStringOrNull("visible_text")?.let(::decodeCardText)
                )
            }
        )

    /**
     * Accepts both wrapped and bare replies: the data object when present, else the reply itself.
     */
    private fun JSONObject.dataObject(): JSONObject =
        optJSONObject("data") ?: this

    // A bare message without a card carries no data object.
    private fun JSONObject.dataObjectOrNull(): JSONObject? =
        optJSONObject("data") ?: takeUnless { has("message") && !has("card") }

    /**
     * A list reply may use data or cards, and an empty array stands in when neither is present.
     */
    private fun JSONObject.dataArray(): JSONArray =
        optJSONArray("data") ?: optJSONArray("cards") ?: JSONArray()

    /**
     * Blank values and the text null both count as missing, so callers never receive the word null
     * as a value.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Entities are decoded first, then backslash escapes, then mojibake. For example, &amp;quot;\n
     * first becomes &quot;\n and then gains a real line break.
     */
    private fun decodeCardText(text: String): String =
        repairMojibake(decodeBackslashEscapes(decodeHtmlEntities(text)))

    // The same decoding, called as x.decodeCardText(); the JVM name keeps the two apart.
    @JvmName("decodeCardTextExtension")
    private fun String.decodeCardText(): String = decodeCardText(this)

    /**
     * The HTML parser runs only when an ampersand is present, so plain text is returned untouched.
     * The legacy mode may also turn markup into plain text.
     */
    private fun decodeHtmlEntities(text: String): String =
        if ('&' in text) HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() else text

    private fun decodeBackslashEscapes(text: String): String {
        // Text without a backslash is returned at once.
        if ('\\' !in text) return text

        val decoded = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val char = text[index]
            // A lone backslash at the very end is kept as is.
            if (char != '\\' || index + 1 >= text.length) {
                decoded.append(char)
                index += 1
                continue
            }

            when (val next = text[index + 1]) {
                '"', '\\', '/', '\'' -> {
                    decoded.append(next)
                    index += 2
                }
                'b' -> {
                    decoded.append('\b')
                    index += 2
                }
                'f' -> {
                    decoded.append('\u000C')
                    index += 2
                }
                'n' -> {
                    decoded.append('\n')
                    index += 2
                }
                'r' -> {
                    decoded.append('\r')
                    index += 2
                }
                't' -> {
                    decoded.append('\t')
                    index += 2
                }
                'u' -> {
                    val hex = if (index + 6 <= text.length) text.substring(index + 2, index + 6) else null
                    val codePoint = hex?.toIntOrNull(16)
                    if (codePoint != null) {
                        decoded.append(codePoint.toChar())
                        index += 6
                    } else {
                        decoded.append(char)
                        index += 1
                    }
                }
                else -> {
                    // Unknown escapes keep the backslash and move on one character, so the next
                    // character is then copied normally.
                    decoded.append(char)
                    index += 1
                }
            }
        }
        return decoded.toString()
    }

    // Re-reads text that was UTF-8 misdecoded as Windows-1252, keeping the result only if it looks cleaner.
    private fun repairMojibake(text: String): String {
        val originalScore = text.mojibakeScore()
        // Text with no suspicious characters is left alone, and so is text holding characters that
        // Windows-1252 cannot encode, since those could not come from such a misreading.
        if (originalScore == 0 || !WINDOWS_1252.newEncoder().canEncode(text)) return text

        val repaired = runCatching {
            // The text is turned back into its Windows-1252 bytes, which are then read as UTF-8.
            // For example, cafÃ© becomes café.
            String(text.toByteArray(WINDOWS_1252), Charsets.UTF_8)
        }.getOrNull() ?: return text

        // The repair is kept only when it lowers the score. For example, cafÃ© scores 1 and café
        // scores 0, so café is returned.
        return if (repaired.mojibakeScore() < originalScore) repaired else text
    }

    /**
     * Counts the characters that typically appear when UTF-8 is read as Windows-1252, including
     * the replacement character and the C1 control range 0x80 to 0x9F.
     */
    private fun String.mojibakeScore(): Int =
        count { char ->
            char == 'Ã' ||
                char == 'Â' ||
                char == 'â' ||
                char == 'ð' ||
                char == '\uFFFD' ||
                char.code in 0x80..0x9F
        }

    /**
     * getJSONObject throws when an element is not an object. One bad entry therefore fails the
     * whole list, unlike the optJSONObject loops that skip such entries.
     */
    private fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T> =
        buildList {
            for (index in 0 until length()) {
                add(mapper(getJSONObject(index)))
            }
        }

    companion object {
        /**
         * Used as the body type for every JSON request built in requestResponse.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Looked up once and shared by every repairMojibake call.
         */
        val WINDOWS_1252: Charset = Charset.forName("windows-1252")
    }
}

/**
 * An IOException that carries only a message.
 */
class ApiException(message: String) : IOException(message)
