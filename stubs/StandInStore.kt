// Stand-in for the app's server: the in-memory store it answers from, seeded from stubs/seed.json
// at every start, and the JSON it renders from that store for one signed-in user.
package se.sydavex.tmtl.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class StandInStore(seed: JSONObject, private val origin: String) {
    class User(
        val id: Long, var name: String, val email: String, var password: String, val isAdmin: Boolean,
        val canSwitchModes: Boolean, var showCantoneseCharacters: Boolean, var learningPathId: Long?,
    )
    class Invitation(val token: String, val email: String, val expiresAt: String, var acceptedBy: Long? = null)
    class Path(val id: Long, val name: String, val sourceLanguage: String, val targetLanguage: String)
    class Chapter(val id: Long, val pathId: Long, val name: String, val parentId: Long?)
    class Card(
        val id: Long, val pathId: Long, val contentType: String, var sourceText: String, var translation: String,
        var jyutping: String, var examples: String?, val tags: MutableList<String>, val chapterIds: MutableList<Long>,
    )
    class Recording(val id: Long, val cardId: Long, val url: String, val number: Int, val adminName: String, val createdAt: Long)
    class Upload(val id: Long, val userId: Long, val cardId: Long, val fileName: String, val url: String, val createdAt: Long, val metadata: JSONObject?)
    class Comment(val cardId: Long, val kind: String, val body: String, val adminName: String)
    class Review(val id: Long, val userId: Long, val cardId: Long, val rating: String, val reviewedAt: Long, val intervalMinutes: Int)
    class Feedback(
        val id: Long, val userId: Long, val message: String, val kind: String, val source: String, val appVersion: String?,
        var status: String, val createdAt: Long, val chapterId: Long?, val cardId: Long?, val context: JSONObject?,
    )
    class Progress(
        var generation: Long = 0, var chapterVersion: Int = 1, var status: String = "not_started", var sectionId: String? = null,
        var activityId: String? = null, var cursor: Int = 0, var completed: List<String> = emptyList(),
        var checkpoint: JSONObject = JSONObject(), var updatedAt: Long? = null,
    )
    class SkillReview(
        val id: Long, val userId: Long, val slug: String, val targetId: String, val targetLabel: String, val skillType: String,
        var dueAt: Long, var successes: Int = 0, var lapses: Int = 0, var confidenceSource: String = "answer_correctness", var history: String = "",
    )
    class Attempt(val id: String, val userId: Long, val slug: String, val body: JSONObject)
    class File(val contentType: String, val bytes: ByteArray)

    private var nextId = 1000L
    fun newId() = nextId++
    val now get() = System.currentTimeMillis()

    val users = seed.getJSONArray("users").objects().map {
        User(it.getLong("id"), it.getString("name"), it.getString("email"), it.getString("password"), it.optBoolean("is_admin"),
            it.optBoolean("can_switch_modes"), it.optBoolean("show_cantonese_characters", true), it.longOrNull("learning_path_id"))
    }.toMutableList()
    /** Issued bearer tokens and whose they are. */
    val tokens = mutableMapOf<String, Long>()
    val invitations = seed.getJSONArray("invitations").objects().map { Invitation(it.getString("token"), it.getString("email"), it.getString("expires_at")) }
    val paths = seed.getJSONArray("learning_paths").objects().map {
        Path(it.getLong("id"), it.getString("name"), it.getString("source_language"), it.getString("target_language"))
    }
    val chapters = seed.getJSONArray("chapters").objects().map { Chapter(it.getLong("id"), it.getLong("path_id"), it.getString("name"), it.longOrNull("parent_id")) }
    val cards = seed.getJSONArray("cards").objects().map {
        Card(it.getLong("id"), it.getLong("path_id"), it.getString("type"), it.getString("en"), it.getString("yue"), it.getString("jp"),
            it.optString("examples").ifBlank { null }, it.getJSONArray("tags").strings().toMutableList(),
            it.getJSONArray("chapters").longs().toMutableList())
    }
    val files = mutableMapOf<String, File>()
    val adminRecordings = mutableListOf<Recording>().apply {
        seed.getJSONArray("admin_recordings").objects().forEach { json ->
            val card = card(json.getLong("card_id"))
            val number = count { it.cardId == card.id } + 1
            val url = audioFile("recordings/card-${card.id}-$number.wav", card.jyutping, 210.0).first
            add(Recording(newId(), card.id, url, number, json.getString("admin"), now))
        }
    }
    val comments = seed.getJSONArray("admin_comments").objects().map {
        Comment(it.getLong("card_id"), it.getString("kind"), it.getString("body"), it.getString("admin"))
    }.toMutableList()
    /** (user id, card id) pairs. */
    val stars = seed.getJSONArray("stars").objects().map { it.getLong("user_id") to it.getLong("card_id") }.toMutableSet()
    /** Stars on guided resources that have no card: (user id, resource id). */
    val resourceStars = mutableSetOf<Pair<Long, String>>()
    val notes = seed.getJSONArray("notes").objects().associate { (it.getLong("user_id") to it.getLong("card_id")) to it.getString("body") }.toMutableMap()
    val pins = mutableSetOf<Pair<Long, Long>>()
    val reviews = seed.getJSONArray("reviews").objects().map {
        Review(newId(), it.getLong("user_id"), it.getLong("card_id"), it.getString("rating"), now - it.getLong("minutes_ago") * 60_000, it.getInt("interval_minutes"))
    }.toMutableList()
    val recordingRequests = seed.getJSONArray("recording_requests").objects().map { it.getLong("user_id") to it.getLong("card_id") }.toMutableSet()
    /** Cards finished in a connect round, per user, until every word has had its turn. */
    val connected = mutableSetOf<Pair<Long, Long>>()
    val uploads = mutableListOf<Upload>()
    val feedback = seed.getJSONArray("feedback").objects().map {
        Feedback(newId(), it.getLong("user_id"), it.getString("message"), it.getString("kind"), "android", "0.17.0", it.getString("status"),
            now - 86_400_000, null, it.longOrNull("card_id"), null)
    }.toMutableList()
    val rules = seed.getJSONArray("jyutping_rules").objects()
    private val voices = seed.getJSONArray("voices").objects()
    /** Guided chapters in the v1 full shape, texts filled from the cards and recordings made in code. */
    val guided = seed.getJSONArray("guided_chapters").objects().onEach(::completeGuidedContent)
    /** Guided progress per (user id, slug). */
    val progress = mutableMapOf<Pair<Long, String>, Progress>()
    val attempts = mutableListOf<Attempt>()
    val skillReviews = mutableListOf<SkillReview>()

    fun user(email: String) = users.first { it.email.equals(email, ignoreCase = true) }
    fun card(id: Long) = cards.firstOrNull { it.id == id } ?: throw StandInServer.Http(404, "Card not found.")
    fun chapter(id: Long) = chapters.firstOrNull { it.id == id } ?: throw StandInServer.Http(404, "Chapter not found.")
    fun guidedChapter(slug: String) = guided.firstOrNull { it.getString("slug") == slug } ?: throw StandInServer.Http(404, "Guided chapter not found.")
    fun progress(user: User, slug: String) = progress.getOrPut(user.id to slug) { Progress(chapterVersion = guidedChapter(slug).getInt("version")) }

    fun url(path: String) = "$origin/files/$path"

    fun addFile(path: String, contentType: String, bytes: ByteArray): String {
        files[path] = File(contentType, bytes)
        return url(path)
    }

    /** Makes a voiced WAV that follows the jyutping's tones, stores it and gives its URL and bytes. */
    private fun audioFile(path: String, jyutping: String, baseHz: Double): Pair<String, ByteArray> {
        val bytes = StandInAudio.wav(StandInAudio.speech(jyutping, baseHz))
        return addFile(path, "audio/wav", bytes) to bytes
    }

    fun addRecording(card: Card, adminName: String, url: String) =
        Recording(newId(), card.id, url, (recordingsOf(card).maxOfOrNull { it.number } ?: 0) + 1, adminName, now).also(adminRecordings::add)

    /** The stored file behind one of this server's file URLs. */
    fun fileAt(url: String) = files[url.removePrefix("$origin/files/")]

    fun cardsFor(user: User) = cards.filter { it.pathId == user.learningPathId }

    /** The chapter and all chapters below it. */
    fun subtree(chapterId: Long): Set<Long> =
        setOf(chapterId) + chapters.filter { it.parentId == chapterId }.flatMap { subtree(it.id) }

    fun cardsIn(chapterId: Long) = subtree(chapterId).let { ids -> cards.filter { card -> card.chapterIds.any { it in ids } } }

    fun latestReview(user: User, card: Card) = reviews.filter { it.userId == user.id && it.cardId == card.id }.maxByOrNull { it.reviewedAt }

    fun dueAt(user: User, card: Card) = latestReview(user, card)?.let { it.reviewedAt + it.intervalMinutes * 60_000L } ?: 0L

    fun isDue(user: User, card: Card) = dueAt(user, card) <= now

    fun iso(millis: Long): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC))

    // ----- JSON views -------------------------------------------------------------------------

    fun userJson(user: User) = JSONObject()
        .put("id", user.id).put("name", user.name).put("email", user.email).put("is_admin", user.isAdmin)
        .put("can_switch_modes", user.canSwitchModes).put("show_cantonese_characters", user.showCantoneseCharacters)

    fun pathJson(path: Path?): Any = path?.let {
        JSONObject().put("id", it.id).put("name", it.name).put("source_language", it.sourceLanguage).put("target_language", it.targetLanguage)
    } ?: JSONObject.NULL

    fun pathOf(user: User) = paths.firstOrNull { it.id == user.learningPathId }

    fun chapterJson(user: User, chapter: Chapter): JSONObject {
        val inside = cardsIn(chapter.id)
        val starred = inside.count { user.id to it.id in stars }
        return JSONObject().put("id", chapter.id).put("name", chapter.name).put("parent_id", chapter.parentId ?: JSONObject.NULL)
            .put("is_pinned", user.id to chapter.id in pins).put("card_count", inside.size).put("starred_count", starred)
            .put("child_count", chapters.count { it.parentId == chapter.id })
            .put("star_state", when { starred == 0 -> "empty"; starred == inside.size -> "full"; else -> "partial" })
    }

    private fun recordingJson(recording: Recording) = JSONObject().put("id", recording.id).put("url", recording.url)
        .put("name", "Recording ${recording.number}").put("created_at", iso(recording.createdAt)).put("number", recording.number)
        .put("admin_name", recording.adminName)

    private fun uploadJson(upload: Upload, number: Int) = JSONObject().put("id", upload.id).put("url", upload.url)
        .put("name", "Your recording $number").put("created_at", iso(upload.createdAt)).put("number", number)
        .put("quality", upload.metadata?.optJSONObject("quality") ?: JSONObject.NULL)

    fun recordingsOf(card: Card) = adminRecordings.filter { it.cardId == card.id }

    fun uploadsOf(user: User, card: Card) = uploads.filter { it.userId == user.id && it.cardId == card.id }

    fun tagId(name: String) = cards.flatMap { it.tags }.distinct().sorted().indexOf(name) + 1L

    private fun connectionJson(card: Card) = JSONObject().put("id", card.id).put("source_text", card.sourceText)
        .put("translation", card.translation).put("jyutping", card.jyutping)

    /** Words inside a sentence, matched on their Cantonese characters. */
    private fun connections(card: Card): List<Card> = cards.filter { other ->
        other.pathId == card.pathId && other.contentType != card.contentType && if (card.contentType == "word") {
            other.translation.contains(card.translation)
        } else {
            card.translation.contains(other.translation)
        }
    }

    fun cardJson(user: User, card: Card): JSONObject {
        val recordings = recordingsOf(card)
        val own = uploadsOf(user, card)
        val review = latestReview(user, card)
        val history = reviews.filter { it.userId == user.id && it.cardId == card.id }
        val linked = connections(card)
        return JSONObject().put("id", card.id).put("content_type", card.contentType).put("source_text", card.sourceText)
            .put("translation", card.translation).put("jyutping", card.jyutping).put("jyutping_annotation", annotation(card.jyutping))
            .put("notes", notes[user.id to card.id] ?: JSONObject.NULL).put("examples", card.examples ?: JSONObject.NULL)
            .put("source_audio_url", recordings.firstOrNull()?.url ?: JSONObject.NULL)
            .put("user_recording_url", own.lastOrNull()?.url ?: JSONObject.NULL)
            .put("admin_recording_url", recordings.lastOrNull()?.url ?: JSONObject.NULL)
            .put("recordings", JSONArray(own.mapIndexed { index, upload -> uploadJson(upload, index + 1) }))
            .put("admin_recordings", JSONArray(recordings.map(::recordingJson)))
            .put("admin_comments", JSONArray(comments.filter { it.cardId == card.id && (user.isAdmin || it.kind == "public") }.map(::commentJson)))
            .put("admin_audio_requested", recordingRequests.any { it.second == card.id && (user.isAdmin || it.first == user.id) })
            .put("has_audio", recordings.isNotEmpty()).put("starred", user.id to card.id in stars)
            .put("tags", JSONArray(card.tags.map { JSONObject().put("id", tagId(it)).put("name", it) }))
            .put("chapters", JSONArray(card.chapterIds.map { chapterJson(user, chapter(it)) }))
            .put("learning_path", pathJson(paths.firstOrNull { it.id == card.pathId }))
            .put("review_count", history.size).put("correct_count", history.count { it.rating != "again" })
            .put("incorrect_count", history.count { it.rating == "again" }).put("interval_minutes", review?.intervalMinutes ?: 0)
            .put("sentence_connections", JSONArray(linked.filter { it.contentType == "sentence" }.map(::connectionJson)))
            .put("word_connections", JSONArray(linked.filter { it.contentType == "word" }.map(::connectionJson)))
    }

    fun commentJson(comment: Comment) = JSONObject().put("kind", comment.kind).put("body", comment.body).put("admin_name", comment.adminName)

    fun reviewJson(review: Review) = JSONObject().put("id", review.id).put("rating", review.rating)
        .put("reviewed_at", iso(review.reviewedAt)).put("interval_minutes", review.intervalMinutes)

    fun catalogJson(card: Card) = JSONObject().put("id", card.id).put("source_text", card.sourceText)
        .put("translation", card.translation).put("jyutping", card.jyutping)

    /**
     * Splits the jyutping into syllables, each into letters and a tone digit, and names the rule of
     * every part the seed's rules cover: the tone, and sounds matched by a rule's pattern.
     */
    fun annotation(jyutping: String): JSONObject {
        val used = linkedSetOf<JSONObject>()
        val tokens = Regex("([a-z]+)([1-6])|[^a-z1-6]+").findAll(jyutping).map { match ->
            if (match.groupValues[1].isEmpty()) return@map JSONObject().put("text", match.value).put("is_syllable", false).put("segments", JSONArray())
            val letters = match.groupValues[1]
            val sound = rules.firstOrNull { it.has("match") && Regex(it.getString("match")).containsMatchIn(letters) }
            val segments = JSONArray()
            val range = sound?.let { Regex(it.getString("match")).find(letters)!!.range }
            if (range == null) {
                segments.put(segment(letters, null))
            } else {
                used += sound
                if (range.first > 0) segments.put(segment(letters.substring(0, range.first), null))
                segments.put(segment(letters.substring(range), sound.getString("id")))
                if (range.last + 1 < letters.length) segments.put(segment(letters.substring(range.last + 1), null))
            }
            val tone = rules.first { it.optInt("tone") == match.groupValues[2].toInt() }
            used += tone
            segments.put(segment(match.groupValues[2], tone.getString("id")))
            JSONObject().put("text", match.value).put("is_syllable", true).put("segments", segments)
        }.toList()
        val flat = JSONArray()
        tokens.forEach { token -> token.getJSONArray("segments").objects().ifEmpty { listOf(segment(token.getString("text"), null)) }.forEach(flat::put) }
        val ruleJson = used.map { rule -> JSONObject(rule.toString()).apply { remove("match"); remove("tone") } }
        return JSONObject().put("text", jyutping).put("segments", flat).put("tokens", JSONArray(tokens)).put("rules", JSONArray(ruleJson))
    }

    private fun segment(text: String, ruleId: String?) = JSONObject().put("text", text).put("rule_id", ruleId ?: JSONObject.NULL)

    // ----- Guided chapters ---------------------------------------------------------------------

    /** Fills the texts of card-linked items and sentences from their cards and gives each one a recording per voice. */
    private fun completeGuidedContent(chapter: JSONObject) {
        val content = chapter.getJSONObject("content")
        (content.getJSONArray("learning_items").objects() + content.getJSONArray("sentences").objects()).forEach { item ->
            item.put("resource_id", item.getString("id"))
            if (item.has("card_id")) {
                val card = card(item.getLong("card_id"))
                item.put("cantonese", card.translation).put("jyutping", card.jyutping).put("english", card.sourceText)
            }
            item.put("recordings", JSONArray(voices.map { voice ->
                val key = "${item.getString("id")}-v${voice.getInt("id")}"
                val (url, bytes) = audioFile("guided/${chapter.getString("slug")}/$key.wav", item.getString("jyutping"), voice.getDouble("base_hz"))
                JSONObject().put("id", key).put("recording_key", key).put("audio_url", url).put("revision", 1)
                    .put("sha256", StandInAudio.sha256(bytes)).put("byte_size", bytes.size).put("style", "natural")
                    .put("speaker_id", voice.getLong("id")).put("speaker_name", voice.getString("name")).put("approved", true)
            }))
        }
    }

    fun activities(chapter: JSONObject): List<JSONObject> =
        chapter.getJSONArray("sections").objects().sortedBy { it.getInt("order_index") }.flatMap { section ->
            section.getJSONArray("activities").objects().sortedBy { it.getInt("order_index") }
                .map { JSONObject(it.toString()).put("section_id", section.getString("id")).put("section_title", section.getString("title")).put("section_order", section.getInt("order_index")) }
        }

    /** The activity the learner is on: the stored one, else the first not completed, else the last. */
    fun currentActivity(chapter: JSONObject, progress: Progress): JSONObject {
        val all = activities(chapter)
        return all.firstOrNull { it.getString("id") == progress.activityId }
            ?: all.firstOrNull { it.getString("id") !in progress.completed } ?: all.last()
    }

    fun nextActivity(chapter: JSONObject, progress: Progress, current: JSONObject): JSONObject? {
        val all = activities(chapter)
        return all.drop(all.indexOfFirst { it.getString("id") == current.getString("id") } + 1)
            .firstOrNull { it.getString("id") !in progress.completed }
    }

    fun progressJson(progress: Progress) = JSONObject().put("chapter_version", progress.chapterVersion)
        .put("generation", progress.generation).put("status", progress.status)
        .put("current_section_id", progress.sectionId ?: JSONObject.NULL).put("current_activity_id", progress.activityId ?: JSONObject.NULL)
        .put("completed_activity_ids", JSONArray(progress.completed)).put("activity_cursor", progress.cursor)
        .put("checkpoint", progress.checkpoint).put("updated_at", progress.updatedAt?.let(::iso) ?: JSONObject.NULL)

    /** The chapter's content with the user's stars. */
    fun guidedContent(user: User, chapter: JSONObject): JSONObject {
        val content = JSONObject(chapter.getJSONObject("content").toString())
        (content.getJSONArray("learning_items").objects() + content.getJSONArray("sentences").objects()).forEach { item ->
            item.put("starred", isResourceStarred(user, item))
        }
        return content
    }

    fun isResourceStarred(user: User, item: JSONObject) =
        if (item.has("card_id")) user.id to item.getLong("card_id") in stars else user.id to item.getString("id") in resourceStars

    fun guidedSummaryJson(user: User, chapter: JSONObject) = JSONObject().put("slug", chapter.getString("slug"))
        .put("version", chapter.getInt("version")).put("title", chapter.getString("title")).put("situation", chapter.getString("situation"))
        .put("difficulty", chapter.getString("difficulty")).put("activity_count", activities(chapter).size)
        .put("chapter_id", chapter.optLong("chapter_id")).put("is_draft", false).put("status", chapter.getString("status"))
        .put("content_status", chapter.getString("content_status")).put("progress", progressJson(progress(user, chapter.getString("slug"))))

    /** The v1 full shape, with the user's progress and stars. */
    fun guidedChapterJson(user: User, chapter: JSONObject): JSONObject {
        val progress = progress(user, chapter.getString("slug"))
        return JSONObject(chapter.toString()).put("content", guidedContent(user, chapter))
            .put("progress", progressJson(progress)).put("generation", progress.generation)
    }

    fun manifestJson(chapter: JSONObject) = JSONObject().put("revision", chapter.getInt("version")).put("version", chapter.getInt("version"))
        .put("title", chapter.getString("title")).put("situation", chapter.getString("situation"))
        .put("difficulty", chapter.getString("difficulty")).put("outcomes", chapter.getJSONArray("outcomes"))

    fun stepDescriptor(chapter: JSONObject, activity: JSONObject) = JSONObject().put("step_key", activity.getString("id"))
        .put("revision", chapter.getInt("version")).put("etag", StandInServer.etag(activity.toString()))

    /** Items and sentences the activity names, directly or through its dialogues' turns, as resources. */
    fun resources(user: User, chapter: JSONObject, activity: JSONObject): JSONArray {
        val refs = activity.optJSONObject("content_references") ?: JSONObject()
        val content = guidedContent(user, chapter)
        val dialogues = content.getJSONArray("dialogues").objects().filter { it.getString("id") in refs.optJSONArray("dialogue_ids").strings() }
        val turnSentences = dialogues.flatMap { it.getJSONArray("turns").objects() }
            .flatMap { listOfNotNull(it.optString("sentence_id").ifBlank { null }) + it.optJSONArray("accepted_model_sentence_ids").strings() }
        val itemIds = refs.optJSONArray("item_ids").strings()
        val sentenceIds = (refs.optJSONArray("sentence_ids").strings() + turnSentences).distinct()
        val items = content.getJSONArray("learning_items").objects().filter { it.getString("id") in itemIds }
            .map { JSONObject(it.toString()).put("kind", it.getString("type")) }
        val sentences = content.getJSONArray("sentences").objects().filter { it.getString("id") in sentenceIds }
            .map { JSONObject(it.toString()).put("kind", "sentence") }
        return JSONArray((items + sentences).map { it.put("revision", 1).put("etag", StandInServer.etag(it.toString())) })
    }

    fun stepJson(user: User, chapter: JSONObject, activity: JSONObject): JSONObject {
        val id = activity.getString("id")
        return stepDescriptor(chapter, activity).put("slug", chapter.getString("slug")).put("title", chapter.getString("title"))
            .put("chapter_version", chapter.getInt("version")).put("section_id", activity.getString("section_id"))
            .put("section_title", activity.getString("section_title")).put("section_order", activity.getInt("section_order"))
            .put("order_index", activities(chapter).indexOfFirst { it.getString("id") == id } + 1).put("exercise_type", activity.getString("type"))
            .put("activity", JSONObject().put("type", activity.getString("type")).put("section_id", activity.getString("section_id"))
                .put("content_references", activity.optJSONObject("content_references") ?: JSONObject())
                .put("settings", activity.optJSONObject("settings") ?: JSONObject()).put("completion_rule", activity.optString("completion_rule")))
            .put("content", guidedContent(user, chapter)).put("resources", resources(user, chapter, activity))
    }

    /** A v2 payload: the manifest, the given step (or the learner's current one), the one after it and the progress. */
    fun guidedV2Json(user: User, chapter: JSONObject, stepKey: String? = null, withStep: Boolean = true): JSONObject {
        val progress = progress(user, chapter.getString("slug"))
        val data = JSONObject().put("manifest", manifestJson(chapter)).put("progress", progressJson(progress)).put("generation", progress.generation)
        if (!withStep) return data
        val step = stepKey?.let { key -> activities(chapter).firstOrNull { it.getString("id") == key } ?: throw StandInServer.Http(404, "Step not found.") }
            ?: currentActivity(chapter, progress)
        val stepJson = stepJson(user, chapter, step)
        data.put("current_step", stepJson).put("resources", stepJson.getJSONArray("resources"))
        nextActivity(chapter, progress, step)?.let { data.put("next_step", stepDescriptor(chapter, it)) }
        return data
    }

    // ----- Small JSON helpers ------------------------------------------------------------------

    companion object {
        fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
        fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
        fun JSONArray?.longs(): List<Long> = if (this == null) emptyList() else (0 until length()).map { getLong(it) }
        fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)
    }
}
