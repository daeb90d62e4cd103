/*
 * One cached guided payload per user, kind and identity, with revision, ETag and content hash.
 */
package se.sydavex.tmtl.data

data class GuidedCacheRecord(
    val userId: Long,
    val kind: String,
    val identity: String,
    val revision: Int,
    val etag: String?,
    val contentHash: String,
    val payload: String,
    val verifiedAt: Long,
)
