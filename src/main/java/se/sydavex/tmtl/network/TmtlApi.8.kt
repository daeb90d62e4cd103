package se.sydavex.tmtl.network

import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterContent
import se.sydavex.tmtl.model.GuidedChapterSection
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.GuidedDialogue
import se.sydavex.tmtl.model.GuidedDialogueTurn
import se.sydavex.tmtl.model.GuidedLearningItem
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.model.LearningPath
import se.sydavex.tmtl.model.guidedSummaryIsPreviewOnly

/**
 * Parsers that turn JSON payloads for learning paths, guided chapters, their sections,
 * activities, content, dialogues and recordings into model objects.
 */
object TmtlApi {
    /**
     * getLong throws JSONException if "id" is absent or not numeric. The other fields fall back to
     * empty text.
     */
    fun parseLearningPath(json: JSONObject): LearningPath = LearningPath(
        id = json.getLong("id"),
        name = json.optString("name").decodeCardText(),
        sourceLanguage = json.optString("source_language").decodeCardText(),
        targetLanguage = json.optString("target_language").decodeCardText(),
    )

    // Splits a flat resource list into a content payload of learning items and sentences.
    private fun resourcesAsContent(resources: JSONArray?): JSONObject? {
        // A null list gives null. An empty list gives a payload with two empty arrays.
        if (resources == null) return null
        val items = JSONArray()
        val sentences = JSONArray()
        for (index in 0 until resources.length()) {
            // Entries that are not JSON objects are skipped.
            val resource = resources.optJSONObject(index) ?: continue
            // Copies the entry through its JSON text so the puts below never change the caller's
            // array.
            val mapped = JSONObject(resource.toString())
            // "kind" wins over "type", and a resource with neither counts as "word". Only the
            // exact value "sentence" goes to sentences; every other kind becomes a learning item.
            val kind = mapped.optString("kind", mapped.optString("type", "word"))
            // With neither "id" nor "resource_id" the id is blank, and parseGuidedChapterContent
            // later drops entries with a blank id.
            mapped.put("id", mapped.optString("id", mapped.optString("resource_id")))
            // Existing keys are kept even when their values are empty. The
            // target/source/transliteration fields only fill keys that are absent.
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
        // A missing, zero or negative version becomes 1, e.g. -2 gives 1.
        val version = json.optInt("version", 1).coerceAtLeast(1)
        // The id comes from "slug", then "id". If the result is blank it becomes
        // "chapter-<version>", e.g. version 3 gives "chapter-3".
        val chapterId = json.optString("slug", json.optString("id")).ifBlank { "chapter-$version" }
        // A chapter id counts only when positive, and "chapter_id" wins over "legacy_chapter_id".
        // "progress" wins over "current_progress".
        return GuidedChapterSummary(
            id = chapterId,
            version = version,
            title = json.optString("title", json.optString("name")).decodeCardText(),
            situation = json.optString("situation", json.optString("description")).decodeCardText(),
            difficulty = json.optString("difficulty").decodeCardText(),
            activityCount = json.optInt("activity_count", 0).coerceAtLeast(0),
            contentChapterId = json.optLong("chapter_id").takeIf { it > 0L }
                ?: json.optLong("legacy_chapter_id").takeIf { it > 0L },
            isPreviewOnly = guidedSummaryIsPreviewOnly(
                structuredIsDraft = json.optBoolean("is_draft"),
                status = json.optStringOrNull("status"),
                contentStatus = json.optStringOrNull("content_status")
            ),
            progress = json.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, version) }
                ?: json.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, version) },
        )
    }

    private fun parseGuidedChapter(json: JSONObject, fallbackSlug: String): GuidedChapter {
        val version = json.optInt("version", 1).coerceAtLeast(1)
        // Order falls back from "order_index" to "order" to 0. Snake_case "content_references"
        // wins over camelCase "contentReferences".
        val sections = json.optJSONArray("sections")?.let { array ->
            array.mapObjects { sectionJson ->
                val sectionId = sectionJson.optString("id", "section-${sectionJson.optInt("order_index")}")
                GuidedChapterSection(
                    id = sectionId,
                    title = sectionJson.optString("title", sectionId).decodeCardText(),
                    outcome = sectionJson.optString("outcome").decodeCardText(),
                    order = sectionJson.optInt("order_index", sectionJson.optInt("order", 0)),
                    activities = sectionJson.optJSONArray("activities")?.mapObjects { activityJson ->
                        GuidedChapterActivity(
                            id = activityJson.optString("id", "activity-${activityJson.optInt("order_index")}"),
                            sectionId = sectionId,
                            type = activityJson.optString("type", "unknown"),
                            order = activityJson.optInt("order_index", activityJson.optInt("order", 0)),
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
        // Same precedence as the summary: "progress" first, then "current_progress". Both parse
        // with the coerced version.
        val progress = json.optJSONObject("progress")?.let { parseGuidedChapterProgress(it, version) }
            ?: json.optJSONObject("current_progress")?.let { parseGuidedChapterProgress(it, version) }
        // "slug" is used when present, otherwise the caller's fallbackSlug. A missing generation
        // is 0.
        return GuidedChapter(
            id = json.optString("slug", fallbackSlug),
            version = version,
            title = json.optString("title", json.optString("name")).decodeCardText(),
            situation = json.optString("situation", json.optString("description")).decodeCardText(),
            difficulty = json.optString("difficulty").decodeCardText(),
            learnerOutcomes = json.optJSONArray("outcomes")?.stringList()
                ?: json.optJSONArray("learner_outcomes")?.stringList()
                ?: emptyList(),
            sections = sections,
            content = json.optJSONObject("content")?.let(::parseGuidedChapterContent)
                ?: GuidedChapterContent(),
            progress = progress,
            contentGeneration = json.optLong("generation", 0L),
        )
    }

    private fun parseGuidedChapterContent(json: JSONObject): GuidedChapterContent {
        // Items with a blank id are dropped. With duplicate ids, associateBy keeps the last one.
        // resourceId falls back to id, and cardId is kept only when positive.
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
        // Same rules as learning items. Blank ids are dropped, the last duplicate wins and only a
        // positive card_id is kept.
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
        // Turns are sorted by order. sortedBy is stable, so turns with equal order keep their
        // array order. The model sentence is "sentence_id", then "system_sentence_id".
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
                            order = turnJson.optInt("order_index", turnJson.optInt("order", 0)),
                            speakerRole = turnJson.optString("speaker_role", "staff"),
                            modelSentenceId = turnJson.optStringOrNull("sentence_id")
                                ?: turnJson.optStringOrNull("system_sentence_id"),
                            expectedIntent = turnJson.optStringOrNull("expected_intent"),
                            acceptedModelSentenceIds = turnJson.optJSONArray("accepted_model_sentence_ids")?.stringList()
                                ?: emptyList(),
                        )
                    }.orEmpty().sortedBy { it.order },
                )
            }.filter { it.id.isNotBlank() }.associateBy { it.id }
        }.orEmpty()
        return GuidedChapterContent(
            learningItems = items,
            sentences = sentences,
            dialogues = dialogues,
        )
    }

    /**
     * The URL is taken from "audio_url", then "url", then "signed_url". A revision below 1 becomes
     * 1. Size and speaker id stay null unless positive, and the hash is "sha256" or else "hash".
     */
    fun parseGuidedRecording(json: JSONObject): GuidedRecording = GuidedRecording(
        id = json.optString("id", json.optString("recording_key")),
        url = json.optString("audio_url", json.optString("url", json.optString("signed_url"))),
        recordingRevision = json.optInt("revision", 1).coerceAtLeast(1),
        sha256 = json.optStringOrNull("sha256") ?: json.optStringOrNull("hash"),
        sizeBytes = json.optLong("byte_size", json.optLong("size")).takeIf { it > 0L },
        recordingKey = json.optStringOrNull("recording_key"),
        style = json.optStringOrNull("style"),
        speakerId = json.optLong("speaker_id").takeIf { it > 0L },
        speakerName = json.optStringOrNull("speaker_name"),
        approved = json.optBoolean("approved", false),
    )
}
