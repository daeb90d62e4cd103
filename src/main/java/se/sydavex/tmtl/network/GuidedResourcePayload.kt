/*
 * Holds an id, an integer revision, a nullable etag and JSON kept as a string.
 */
package se.sydavex.tmtl.network

data class GuidedResourcePayload(
    val id: String,
    val revision: Int,
    val etag: String?,
    val json: String
)
