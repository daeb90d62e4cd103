package se.sydavex.tmtl.network

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.audio.RecordingQualityConfig
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.CardStats

// The calls of TmtlApi that read and change cards, recordings and feedback.
// Members used here are declared elsewhere in the class:
//   companion object { JSON_MEDIA_TYPE: MediaType; WINDOWS_1252: Charset }
//   suspend fun request(method: String, path: String, body: Any? = null, <Boolean flag> = ...): JSONObject
//   fun parseCard(json: JSONObject): Card
//   private fun JSONObject.dataObject(): JSONObject
//   private fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T>
class TmtlApi {
    /**
     * Returns the card as the server sends it back after the toggle.
     */
    suspend fun toggleStar(cardId: Long): Card {
        val json = request("POST", "/cards/$cardId/star")
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun cardStats(cardId: Long): CardStats {
        val json = request("GET", "/cards/$cardId/stats")
        val data = json.dataObject()
        val card = parseCard(data.getJSONObject("card"))
        // A missing "reviews" array gives an empty list. A missing "card" throws JSONException
        // from getJSONObject.
        val reviews = data.optJSONArray("reviews")?.mapObjects(::parseReview) ?: emptyList()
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
        // org.json drops a key whose value is null, so a null jyutping, notes, examples or tags is
        // left out of the body rather than sent as JSON null. An empty chapterIds still sends an
        // empty "chapters" array.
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
        val data = request("GET", "/recording-quality").dataObject()
        // With no "thresholds" object the config is null. A missing contract_version reaches
        // validate as 0.
        val values = data.optJSONObject("thresholds") ?: return null
        // Non-numeric threshold values are kept as NaN.
        val thresholds = values.keys().asSequence().associateWith { key ->
            values.opt(key).let { it as? Number }?.toDouble() ?: Double.NaN
        }
        return RecordingQuality.validate(
            contractVersion = data.optInt("contract_version"),
            revision = data.optString("revision"),
            thresholds = thresholds,
        )
    }

    suspend fun uploadRecording(cardId: Long, file: File): Card {
        // Only a lowercase "wav" extension is labelled audio/wav; every other file, including
        // "WAV", goes as audio/mp4.
        val mediaType = if (file.extension == "wav") "audio/wav" else "audio/mp4"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "recording",
                file.name,
                file.asRequestBody(mediaType.toMediaType()),
            )
        // The metadata part is added only when metadataFor returns a value. It has to be added
        // before build(), because later parts would not be in the sent body.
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
        val json = request("DELETE", "/cards/$cardId/recording")
        val data = json.dataObject()
        return parseCard(data.getJSONObject("card"))
    }

    suspend fun requestRecording(cardId: Long): Card {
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
            .put("app_version", "0.17.0")
        // Null arguments are left out of the body entirely rather than sent as nulls.
        kind?.let { body.put("kind", it) }
        chapterId?.let { body.put("chapter_id", it) }
        cardId?.let { body.put("card_id", it) }
        context?.let { body.put("context", JSONObject(it)) }
        request("POST", "/feedback", body)
    }
}
