package se.sydavex.tmtl.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because execute() below blocks the calling thread.
 */
internal suspend fun TmtlApi.requestResponse(
    path: String,
    method: String,
    payload: Any? = null,
    v2: Boolean = false,
    ifNoneMatch: String? = null,
    authenticated: Boolean = true
): ApiResponse = withContext(Dispatchers.IO) {
    val requestBody = when (payload) {
        // OkHttp rejects a null body for POST, PUT and PATCH, so these methods get an empty body
        // instead.
        null -> if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
        is JSONObject -> payload.toString().toRequestBody(TmtlApi.JSON_MEDIA_TYPE)
        is RequestBody -> payload
        else -> error("Unsupported request body")
    }
    // Trailing slashes are stripped because every path starts with "/", which avoids "//" in the
    // URL.
    val baseUrl = (if (v2) v2BaseUrl() else "https://api.example/api/v1").trimEnd('/')
    val requestBuilder = Request.Builder()
        .url("$baseUrl$path")
        .method(method, requestBody)
        .header("Accept", "application/json")
    if (path == "/recording-quality") {
        requestBuilder.header("Cache-Control", "no-store")
    }
    ifNoneMatch?.let { requestBuilder.header("If-None-Match", it) }
    // A raw RequestBody carries its own media type, so only JSON payloads get this header.
    if (payload is JSONObject) {
        requestBuilder.header("Content-Type", "application/json")
    } 
    if (authenticated) {
        applyAuth(requestBuilder)
    }
    val request = requestBuilder.build()

    // use() closes the response even when an exception is thrown below.
    client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        val json = if (raw.isBlank()) {
            JSONObject()
        } else {
            // A body that is not JSON becomes an empty object, so errors fall back to the generic
            // message.
            runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        }
        // 304 counts as success, so the caller gets an empty body plus the code and ETag and can
        // reuse cached data.
        if (!response.isSuccessful && response.code != 304) {
            // A 409 whose data object holds "generation" is the guided-progress conflict. Any
            // other 409 throws the generic error.
            if (response.code == 409 && json.optJSONObject("data")?.has("generation") == true) {
                throw GuidedProgressConflictException(json.optString("message", "Chapter progress changed. Reopen the chapter to refresh."))
            }
            throw IllegalStateException(
                json.optString("message").ifBlank { "Server error (${response.code}). The error was logged." }
            )
        }
        ApiResponse(json, response.header("ETag"), response.code)
    }
}
