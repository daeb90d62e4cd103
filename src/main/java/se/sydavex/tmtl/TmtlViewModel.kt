package se.sydavex.tmtl

/**
 * For slug "intro" this gives "current:intro".
 */
internal fun currentStepIdentity(slug: String): String = "current:$slug"

/**
 * For slug "intro" and key "s1" this gives "intro:s1".
 */
internal fun stepIdentity(slug: String, key: String): String = "$slug:$key"

private const val CACHE_KIND_MANIFEST = "manifest"
private const val CACHE_KIND_PROGRESS = "progress"
private const val CACHE_KIND_STEP = "step"
private const val CACHE_KIND_RESOURCE = "resource"
private const val OFFLINE_MESSAGE = "Offline review — changes are unavailable until reconnected."
private const val PREFETCH_DELAY_MS = 80L
