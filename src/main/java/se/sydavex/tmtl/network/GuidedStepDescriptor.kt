/*
 * Identifies a step by key and integer revision; the etag is optional and defaults to null.
 */
package se.sydavex.tmtl.network

data class GuidedStepDescriptor(
    val key: String,
    val revision: Int,
    val etag: String? = null
)
