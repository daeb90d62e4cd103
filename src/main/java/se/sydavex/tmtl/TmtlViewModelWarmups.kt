/*
 * Fetches guided sessions for a few chapters in the background and stores each successful response
 * in the view model's on-device cache.
 */
package se.sydavex.tmtl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.requiresLegacyPreview

internal fun CoroutineScope.launchGuidedChapterWarmups(
    model: TmtlViewModel,
    summaries: List<GuidedChapterSummary>,
    isAdmin: Boolean,
    userId: Long,
) {
    summaries.forEach { summary ->
        if (!summary.requiresLegacyPreview(isAdmin)) {
            // The ticket is taken before the request, so a reset or reconcile in the meantime
            // makes cacheGuidedResponse drop the result.
            val ticket = model.guidedProgressGuard.ticket(userId, summary.slug)
            launch {
                // Failures are ignored, and a not-modified response or one without a chapter is
                // not cached.
                runCatching {
                    model.api.guidedV2Session(
                        slug = summary.slug,
                        preview = summary.requiresLegacyPreview(isAdmin),
                    )
                }.onSuccess { response ->
                    if (!response.notModified && response.chapter != null) {
                        model.cacheGuidedResponse(ticket, response)
                    }
                }
            }
        }
    }
}
