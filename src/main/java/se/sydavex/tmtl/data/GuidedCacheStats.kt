package se.sydavex.tmtl.data

/** Size/count summary of the guided cache. */
data class GuidedCacheStats(
    val bytes: Long = 0,
    val steps: Int = 0,
    val resources: Int = 0,
    val audioBytes: Long = 0,
)
