package se.sydavex.tmtl.network

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.model.ConnectCard
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterContent
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedChapterSection
import se.sydavex.tmtl.model.User

class TmtlApi(
    private val tokenStore: SecureTokenStore,
    private val client: OkHttpClient
) {
    suspend fun connectCards(chapterId: Long?, excludeIds: List<Long>): List<ConnectCard> {
        val query = buildList {
            chapterId?.let { add("chapter=$it") }
            if (excludeIds.isNotEmpty()) add("exclude=${excludeIds.joinToString(",")}")
        }.takeIf { it.isNotEmpty() }?.joinToString("&", prefix = "?").orEmpty()
        val json = request("GET", "/connect$query")
        val cards = json.dataObject().optJSONArray("cards") ?: return emptyList()
        return cards.mapObjects { card ->
            ConnectCard(
                id = card.getLong(""),
                english = card.optString("english").decodeCardText(),
                cantonese = card.optString("cantonese").decodeCardText(),
                jyutping = card.optString("jyutping").decodeCardText(),
                audioUrls = card.optJSONArray("audio_urls")?.let { array ->
                    buildList {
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

    suspend fun downloadAudio(url: String, target: File): File = withContext(Dispatchers.IO) {
        val resolved = resolveAudioUrl(url)
        val builder = Request.Builder()
            .url(resolved)
        val request = if (isApiOrigin(resolved)) builder.applyAuth().build() else builder.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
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
            "https://service.example/api/v1".substringBefore("/api/").trimEnd(*charArrayOf()) + "/" + url.trimStart(*charArrayOf())
        }

    private suspend fun request(method: String, path: String, body: Any? = null, authenticated: Boolean = true): JSONObject =
        requestResponse(method, path, body, authenticated).json

    private suspend fun requestResponse(
        method: String,
        path: String,
        body: Any? = null,
        authenticated: Boolean = true,
        v2: Boolean = false,
        ifNoneMatch: String? = null
    ): ApiResponse {
        return withContext(Dispatchers.IO) {
            val baseUrl = if (v2) v2BaseUrl() else "https://service.example/api/v1"
            val builder = Request.Builder()
                .url(baseUrl + path)
                .method(
                    method,
                    body?.let {
                        it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                    }
                )
                .header("Accept", "application/json")
            ifNoneMatch?.let { builder.header("If-None-Match", it) }
            val request = if (authenticated) builder.applyAuth().build() else builder.build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(errorMessage(text).ifBlank { "Request failed (${response.code})" })
                ApiResponse(code = response.code, json = if (text.isBlank()) JSONObject() else JSONObject(text), etag = response.header("ETag"))
            }
        }
    }

    private fun v2BaseUrl(): String =
        "https://service.example/api/v1".replace(Regex(""), "")

    private fun isApiOrigin(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val api = "https://service.example/api/v1".toHttpUrlOrNull() ?: return false
        return target.scheme == api.scheme && target.host == api.host && target.port == api.port
    }

    private fun Request.Builder.applyAuth(): Request.Builder {
        tokenStore.get()?.let { header("Authorization", "Bearer $it") }
        return this
    }

    private fun pathSegment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun previewPath(path: String, preview: Boolean): String =
        if (preview) "$path?preview=1" else path

    private fun parseUser(json: JSONObject): User =
        User(
            id = json.getLong(""),
            name = json.optString("name").decodeCardText(),
            email = json.optString("email"),
            isAdmin = json.optBoolean("is_admin"),
            canSwitchModes = json.optBoolean("can_switch_modes"),
            showCantonese = json.optBoolean("show_cantonese_characters", true)
        )
    private fun parseGuidedV2Response(
        response: ApiResponse,
        fallbackSlug: String,
        fallbackStep: GuidedStepDescriptor? = null
    ): GuidedV2Response {
        // 304: the cached manifest is still current
        if (response.code == 304) return GuidedV2Response(null, "", response.etag, true, fallbackStep, null, 0, null)
        val root = response.json.dataObject()
        val manifest = root.optJSONObject("manifest")
        val stepJson = root.optJSONObject("current_step")
            ?: root.optJSONObject("currentStep")
            ?: root.optJSONObject("step")
            ?: root.takeIf { fallbackStep != null }
        val chapter = stepJson?.let { parseV2Step(it, manifest, fallbackSlug) }
            ?: root.optJSONObject("chapter")?.let { parseGuidedChapter(it, fallbackSlug) }
        val currentDescriptor = stepJson?.let(::parseStepDescriptor) ?: fallbackStep
        val next = listOf("next_step", "nextStep", "next_step_descriptor")
            .firstNotNullOfOrNull { root.optJSONObject(it) }
            ?.let(::parseStepDescriptor)
        val progressJson = root.optJSONObject("progress") ?: root.optJSONObject("current_progress")
        val responseChapter = chapter?.let { parsed ->
            val generation = root.optLong("generation", parsed.generation)
            val progress = progressJson?.let { parseGuidedChapterProgress(it, parsed.version) }
                ?: parsed.progress
            parsed.copy(progress = progress?.copy(generation = generation), generation = generation)
        }
        val manifestSource = manifest ?: root
        val version = manifestSource.optInt("revision", manifestSource.optInt("version", responseChapter?.version ?: 1)).coerceAtLeast(1)
        return GuidedV2Response(
            chapter = responseChapter,
            manifestJson = response.json.toString(),
            etag = response.etag,
            notModified = false,
            currentStep = currentDescriptor,
            nextStep = next,
            revision = version,
            currentProgressJson = progressJson?.toString()
        )
    }

    private fun parseStepDescriptor(json: JSONObject): GuidedStepDescriptor = GuidedStepDescriptor(
        stepKey = json.optString("step_key", json.optString("key", json.optString(""))),
        revision = json.optInt("revision", json.optInt("version", 1)).coerceAtLeast(1),
        etag = json.optStringOrNull("etag")
    )

    private fun parseV2Step(step: JSONObject, manifest: JSONObject?, fallbackSlug: String): GuidedChapter {
        step.optJSONArray("sections")?.let { return parseGuidedChapter(step, fallbackSlug) }
        val activity = step.optJSONObject("activity") ?: step.optJSONObject("definition") ?: step
        val sectionId = step.optString("section_id", activity.optString("section_id", "section-1"))
        val stepKey = step.optString("step_key", step.optString("key", activity.optString("", "step-1")))
        val references = activity.optJSONObject("content_references")?.stringListMap()
            ?: activity.optJSONObject("contentReferences")?.stringListMap()
            ?: buildMap {
                activity.optJSONArray("item_ids")?.let { put("item_ids", it.stringList()) }
                activity.optJSONArray("sentence_ids")?.let { put("sentence_ids", it.stringList()) }
            }
        val content = step.optJSONObject("content")
            ?: activity.optJSONObject("content")
            ?: resourcesAsContent(step.optJSONArray("resources"))
        val version = step.optInt("chapter_version", manifest?.optInt("version", 1) ?: 1).coerceAtLeast(1)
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

}

class ApiException(message: String) : IOException(message)
