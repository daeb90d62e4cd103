package se.sydavex.tmtl.network

import java.io.File
import java.net.URLEncoder
import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.AdminComment
import se.sydavex.tmtl.model.AdminFeedbackItem
import se.sydavex.tmtl.model.AdminFeedbackWorkspace
import se.sydavex.tmtl.model.AdminRecordedCard
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.RecordingCatalogItem

class TmtlApi {

    suspend fun saveAdminComment(catalogItemId: Long, kind: String, body: String): RecordingCatalogItem {
        val payload = JSONObject()
            .put("catalog_item_id", catalogItemId)
            .put("kind", kind)
            .put("body", body)
        val response = request("POST", "/admin/recordings/comment", payload)
        // Throws JSONException if the response data has no "catalog_item" object.
        return parseCatalogItem(response.dataObject().getJSONObject("catalog_item"))
    }

    suspend fun adminWorkspace(tab: String = "requested", query: String = ""): AdminWorkspace {
        val path = StringBuilder("/admin/recordings?tab=")
        path.append(tab)
        if (query.isNotBlank()) {
            // The query is form-encoded as UTF-8, so spaces become "+". A blank query leaves out
            // the "q" parameter.
            path.append("&q=").append(URLEncoder.encode(query, "UTF-8"))
        }
        val data = request("GET", path.toString()).dataObject()
        // The card list may be returned under either "cards" or "recorded".
        val cards = (data.optJSONArray("cards") ?: data.optJSONArray("recorded"))
            ?.mapObjects { item ->
                AdminRecordedCard(
                    parseCatalogItem(item.getJSONObject("catalog_item"), item.optJSONArray("admin_comments")),
                    item.optJSONArray("recordings")?.mapObjects(::parseCard).orEmpty(),
                    item.optString("status", "available"),
                )
            }.orEmpty()
        // The tab echoed by the server wins over the requested one.
        val responseTab = data.optString("tab", tab)
        // When "all_count" is absent, the total falls back to "missing_count", and then to 0.
        val allCount = data.optInt("all_count", data.optInt("missing_count"))
        val requestedCount = data.optInt("requested_count")
        // Without "complete_count", the loaded card count is used only when the "complete" tab was
        // requested; any other tab gives 0.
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
        val data = request("GET", "/admin/feedback?status=$status").dataObject()
        val counts = data.optJSONObject("counts") ?: JSONObject()
        // Only these four statuses are counted. A missing "counts" object or key gives 0, and any
        // other status key is dropped.
        val countsByStatus = listOf("new", "processing", "implemented", "denied")
            .associateWith { counts.optInt(it) }
        val responseStatus = data.optString("status", status)
        val entries = data.optJSONArray("feedback")?.mapObjects(::parseAdminFeedback).orEmpty()
        return AdminFeedbackWorkspace(responseStatus, countsByStatus, entries)
    }

    suspend fun updateAdminFeedback(feedbackId: Long, status: String): AdminFeedbackItem {
        val path = "/admin/feedback/$feedbackId"
        val payload = JSONObject().put("status", status)
        val response = request("PATCH", path, payload)
        return parseAdminFeedback(response.dataObject().getJSONObject("feedback"))
    }

    suspend fun uploadAdminRecording(catalogItemId: Long, file: File): RecordingCatalogItem {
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
     * "id" is required and throws JSONException when absent. Missing text fields become empty
     * strings before decoding, and null comments give an empty list.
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
        request("DELETE", "/admin/recordings/$recordingId")
    }

    companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        val WINDOWS_1252: Charset =
            Charset.forName("windows-1252")
    }
}
