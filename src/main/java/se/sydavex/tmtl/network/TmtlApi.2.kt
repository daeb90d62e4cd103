package se.sydavex.tmtl.network

import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterSummary

class TmtlApi {
    suspend fun chapters(): List<Chapter> {
        val json = request("GET", "/chapters")
        return json.dataArray().mapObjects(::chapterMapper)
    }

    suspend fun guidedChapterSummaries(preview: Boolean = false): List<GuidedChapterSummary> {
        val json = request("GET", previewPath("/situation-chapters", preview))
        // The chapter list may sit at the top level or inside "data", under "data" or "chapters".
        val chapters = json.optJSONArray("data")
            ?: json.optJSONArray("chapters")
            ?: json.optJSONObject("data")?.optJSONArray("chapters")
            ?: json.optJSONObject("data")?.optJSONArray("data")
            ?: JSONArray()
        // When none of the keys are present, this returns an empty list rather than failing.
        return chapters.mapObjects(::guidedSummaryMapper)
    }

    suspend fun guidedChapter(slug: String, preview: Boolean = false): GuidedChapter {
        val json = request("GET", previewPath("/situation-chapters/${pathSegment(slug)}/play", preview)).dataObject()
        // The chapter may be nested under "chapter" or "play", or be the response object itself.
        val chapterJson = json.optJSONObject("chapter") ?: json.optJSONObject("play") ?: json
        val chapter = parseGuidedChapter(chapterJson, slug)
        // A generation on the outer object overrides the chapter's own. It is copied into progress
        // too, so both report the same value.
        val generation = json.optLong("generation", chapter.generation)
        return chapter.copy(
            progress = chapter.progress?.copy(generation = generation),
            generation = generation,
        )
    }

    suspend fun guidedV2Session(slug: String, ifNoneMatch: String? = null, preview: Boolean = false): GuidedV2Response {
        // Preview reads the play endpoint without a conditional request, so ifNoneMatch has no
        // effect.
        if (preview) {
            val response = requestResponse("GET", previewPath("/situation-chapters/${pathSegment(slug)}/play", preview))
            return parseGuidedV2Response(response, slug)
        }
        val response = requestResponse("GET", "/guided-chapters/${pathSegment(slug)}/session", conditional = true, ifNoneMatch = ifNoneMatch)
        return parseGuidedV2Response(response, slug)
    }

    suspend fun guidedV2Manifest(slug: String, ifNoneMatch: String? = null): GuidedV2Response {
        val response = requestResponse("GET", "/guided-chapters/${pathSegment(slug)}/manifest", conditional = true, ifNoneMatch = ifNoneMatch)
        return parseGuidedV2Response(response, slug)
    }

    suspend fun guidedV2Step(
        slug: String,
        descriptor: GuidedStepDescriptor,
        ifNoneMatch: String? = null,
    ): GuidedV2Response {
        val response = requestResponse(
            "GET",
            "/guided-chapters/${pathSegment(slug)}/steps/${pathSegment(descriptor.key)}",
            conditional = true,
            ifNoneMatch = ifNoneMatch,
        )
        return parseGuidedV2Response(response, slug, descriptor)
    }

    suspend fun setGuidedStar(resourceId: String, starred: Boolean): Boolean {
        val result = requestResponse(
            "PUT",
            "/resources/${pathSegment(resourceId)}/flashcard",
            JSONObject().put("starred", starred),
            conditional = true,
        )
        // Falls back to the requested value when the response carries no state.
        return result.json.dataObject().optJSONObject("state")?.optBoolean("starred") ?: starred
    }

    fun parseGuidedChapterPayload(rawJson: String, fallbackSlug: String): GuidedChapter {
        // Cached JSON is parsed as if it were a 200 response. This throws IllegalStateException
        // when no chapter can be built from it.
        return parseGuidedV2Response(ApiResponse(JSONObject(rawJson), null, 200), fallbackSlug).chapter
            ?: error("Cached Guided Study payload has no current step")
    }

    fun parseGuidedV2Payload(rawJson: String, fallbackSlug: String): GuidedV2Response {
        return parseGuidedV2Response(ApiResponse(JSONObject(rawJson), null, 200), fallbackSlug)
    }

    fun guidedResourcePayloads(rawJson: String): List<GuidedResourcePayload> {
        val root = JSONObject(rawJson)
        // Accepts a payload wrapped in "data" as well as a bare one.
        val data = root.optJSONObject("data") ?: root
        val arrays = mutableListOf<JSONArray>()
        data.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("current_step")?.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("step")?.optJSONArray("resources")?.let(arrays::add)
        data.optJSONObject("content")?.optJSONArray("learning_items")?.let(arrays::add)
        data.optJSONObject("content")?.optJSONArray("sentences")?.let(arrays::add)
        // Items without a non-blank "id" or "resource_id" are dropped. An id and revision pair
        // found in several arrays is kept once, first occurrence first, so top-level resources win
        // over step and content copies.
        return arrays.flatMap { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val id = item.optString("id", item.optString("resource_id")).takeIf(String::isNotBlank)
                        ?: return@mapNotNull null
                    // A missing, zero or negative revision becomes 1, so those cases collapse into
                    // one entry per id.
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
}
