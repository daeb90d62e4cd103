/*
 * Decides whether an incoming guided cache entry may overwrite the stored record.
 */
package se.sydavex.tmtl.data

object GuidedCacheReplacementPolicy {
    /**
     * Stored revision 3 yields to revision 4, or to revision 3 with an equal hash; revision 2
     * never replaces it.
     */
    fun shouldReplace(existing: GuidedCacheRecord?, incomingRevision: Int, incomingHash: String): Boolean =
        existing == null ||
            incomingRevision > existing.revision ||
            incomingRevision == existing.revision && incomingHash == existing.contentHash
}
