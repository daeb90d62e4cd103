package se.sydavex.tmtl.network

import org.json.JSONObject

/**
 * Internal, so it is usable anywhere in the module; etag is nullable.
 */
internal data class ApiResponse(val json: JSONObject, val etag: String?, val code: Int)
