package se.sydavex.tmtl.data

/** Coordinates current-chapter loads and single-slot prefetches. */
class GuidedRequestCoordinator {
    private var currentKey: String? = null
    private var prefetchKey: String? = null

    @Synchronized
    fun open(key: String): Boolean {
        val changed = currentKey != key
        currentKey = key
        // Reopening the same key keeps the prefetch slot. Switching keys clears it, so a key can
        // be prefetched again.
        if (changed) prefetchKey = null
        return changed
    }

    /** Keep one prefetch job at a time, only while a chapter is open. */
    @Synchronized
    fun beginPrefetch(key: String): Boolean {
        // A different key simply replaces the slot's key.
        if (currentKey == null || prefetchKey == key) return false
        prefetchKey = key
        return true
    }

    @Synchronized
    fun isCurrent(key: String) = currentKey == key

    @Synchronized
    fun cancel() {
        currentKey = null
        prefetchKey = null
    }
}
