/*
 * Describes a user's cached audio object: revision, SHA-256 digest, byte size and local path.
 */
package se.sydavex.tmtl.data

data class CachedAudioRecord(
    val userId: Long,
    val objectId: String,
    val revision: Int,
    val sha256: String,
    val size: Long,
    val path: String,
)
