package se.sydavex.tmtl.network

import org.json.JSONObject

/**
 * File-private, so it is usable only in this file; etag is nullable.
 */
private data class ApiResponse(val json: JSONObject, val etag: String?, val code: Int)
