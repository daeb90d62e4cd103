package se.sydavex.tmtl.data

import se.sydavex.tmtl.model.GuidedChapterProgress

/**
 * Merges server and local progress that match the given chapter version and
 * generation.
 *
 * Local progress is the base when present. Completed activity ids are united,
 * local checkpoint entries override server ones, and the chapter counts as
 * completed if either side is completed.
 */
fun mergeGuidedProgress(
    version: Int,
    generation: Long,
    server: GuidedChapterProgress?,
    local: GuidedChapterProgress?,
): GuidedChapterProgress? {
    val serverCompatible = server?.takeIf {
        it.chapterVersion == version && it.generation == generation
    }
    val localCompatible = local?.takeIf {
        it.chapterVersion == version && it.generation == generation
    }
    // If neither side matches both version and generation, the result is null; a mismatched side
    // is dropped entirely rather than partly merged.
    val base = localCompatible ?: serverCompatible ?: return null
    val ids = serverCompatible?.completedActivityIds.orEmpty() +
        localCompatible?.completedActivityIds.orEmpty()
    val checkpoint = serverCompatible?.checkpoint.orEmpty() +
        localCompatible?.checkpoint.orEmpty()
    // Completion never regresses. Otherwise the status comes from the base, which is local
    // whenever local matches.
    val completed = serverCompatible?.status == "completed" ||
        localCompatible?.status == "completed"
    return base.copy(
        status = if (completed) "completed" else base.status,
        completedActivityIds = ids,
        checkpoint = checkpoint,
    )
}
