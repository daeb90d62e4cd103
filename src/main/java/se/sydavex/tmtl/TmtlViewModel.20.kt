package se.sydavex.tmtl

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(application: Application) : ViewModel() {
    private val api = TmtlApi()
    private val guidedStudyCache = GuidedStudyCache(application)
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    private var guidedPrefetchJob: Job? = null
    private var guidedWarmupJob: Job? = null
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()

    private fun warmGuidedChapterEntrypoints(userId: Long, summaries: List<GuidedChapterSummary>, isAdmin: Boolean) {
        guidedWarmupJob?.cancel()
        guidedWarmupJob = viewModelScope.launch {
            // The previous warmup is cancelled first, so repeated calls within 500 ms collapse
            // into one run using the latest summaries.
            delay(500L)
            val candidates = summaries
                .filter { it.active && (isAdmin || it.rolloutEnabled) }
                .filter { slug ->
                    val progress = _state.value.guidedChapterProgress[slug.slug]
                    // A chapter with no progress entry gives a null status, which is not in the
                    // list, so chapters never started are kept as candidates.
                    progress?.status !in listOf("completed", "review")
                }
                .take(2)
            candidates.forEach { summary ->
                val stepKey = "entrypoint:${summary.slug}"
                val cached = guidedStudyCache.load(userId, "step", stepKey)
                runCatching { api.warmGuidedV2Entrypoint(summary.slug, cached?.etag) }
                    .onSuccess { response ->
                        if (!response.notModified && response.statusCode == 200) {
                            guidedStudyCache.put(userId, "step", stepKey, "warmup", response.etag, response.rawJson)
                        }
                    }
            }
        }
    }

    internal fun prefetchGuidedNext(slug: String, descriptor: GuidedStepDescriptor) {
        val user = _state.value.user ?: return
        val userId = user.id
        val currentKey = "$userId:$slug"
        val prefetchKey = "$currentKey:${descriptor.key}:${descriptor.revision}"
        // The key includes the descriptor revision, so a new revision of the same step may
        // prefetch again.
        if (!guidedRequestCoordinator.beginPrefetch(prefetchKey)) return
        guidedPrefetchJob?.cancel()
        guidedPrefetchJob = viewModelScope.launch {
            // Each new call cancels the previous job, so rapid calls within the 80 ms wait leave
            // only the last one running.
            delay(80L)
            // A newer request for this chapter supersedes this prefetch.
            if (!guidedRequestCoordinator.isCurrent(currentKey)) return@launch
            val identity = stepIdentity(slug, descriptor.key)
            val cached = guidedStudyCache.load(userId, "step", identity)
            runCatching { api.guidedV2Step(slug, descriptor, cached?.etag) }
                .onSuccess { response ->
                    if (!response.notModified) {
                        guidedStudyCache.put(userId, "step", identity, descriptor.revision, response.etag, response.rawJson)
                        for (payload in api.guidedResourcePayloads(response.rawJson)) {
                            guidedStudyCache.put(userId, "resource", payload.id, payload.revision, payload.etag, payload.json)
                        }
                        // Stats are recomputed only when something was written.
                        refreshGuidedCacheStats(userId)
                    }
                }
        }
    }

    private fun AppState.withAdminWorkspace(workspace: AdminWorkspace): AppState = copy(
        tab = workspace.tab,
        allCount = workspace.allCount,
        requestedCount = workspace.requestedCount,
        completeCount = workspace.completeCount,
        cards = workspace.cards,
        missingCount = workspace.missingCount,
        missingCard = workspace.missingCard,
        recordedCards = workspace.recordedCards,
    )

    private fun promotePrefetchedStep(
        slug: String,
        descriptor: GuidedStepDescriptor,
        progress: GuidedChapterProgress,
    ) {
        val user = _state.value.user ?: return
        viewModelScope.launch {
            val cached = guidedStudyCache.load(
                user.id,
                "step",
                stepIdentity(slug, descriptor.key),
            )
            val parsed = cached?.let {
                runCatching { api.parseGuidedV2Payload(it.payload, slug) }.getOrNull()
            } ?: return@launch
            val chapter = parsed.chapter ?: return@launch
            val nextStep = parsed.nextStep
            if (nextStep != null) {
                guidedNextSteps[slug] = nextStep
            } else {
                guidedNextSteps.remove(slug)
            }
            // The prefetched entry is copied under the current-step identity with its revision,
            // etag and hash, so it need not be fetched again.
            guidedStudyCache.put(
                user.id,
                "step",
                currentStepIdentity(slug),
                cached.revision,
                cached.etag,
                cached.payload,
                cached.contentHash,
            )
            // The cache and next-step map are already updated, but the player state changes only
            // if it still shows this chapter.
            _state.update { current ->
                val player = current.chapterPlayer?.takeIf { it.slug == slug }
                    ?: return@update current
                current.copy(
                    guidedChapterDetails = current.guidedChapterDetails + (chapter.slug to chapter),
                    chapterPlayer = player.copy(chapter = chapter, progress = progress, loading = false),
                )
            }
            // Each promotion starts the prefetch of the step after it.
            parsed.nextStep?.let { prefetchGuidedNext(slug, it) }
        }
    }

    private fun refreshGuidedCacheStats(userId: Long) {
        val stats = guidedStudyCache.stats(userId)
        _state.update {
            it.copy(
                bytes = stats.bytes,
                steps = stats.steps,
                resources = stats.resources,
                audioBytes = stats.audioBytes,
            )
        }
    }

    fun clearLocalCache() {
        val user = _state.value.user ?: return
        // A prefetch still waiting in its delay is cancelled so it cannot write into the cleared
        // cache.
        guidedPrefetchJob?.cancel()
        guidedStudyCache.clearUser(user.id)
        refreshGuidedCacheStats(user.id)
        _state.update { it.copy(statusMessage = "Local Guided Study cache cleared.") }
    }

    private fun GuidedChapterProgress.toCacheJson(): String = JSONObject().apply {
        put("chapter_version", chapterVersion)
        put("generation", generation)
        put("status", status)
        // JSONObject.NULL keeps the key with a JSON null, since putting a plain null would drop
        // the key.
        put("current_section_id", currentSectionId ?: JSONObject.NULL)
        put("current_activity_id", currentActivityId ?: JSONObject.NULL)
        put("completed_activity_ids", JSONArray(completedActivityIds.toList()))
        put("activity_cursor", activityCursor)
        put("updated_at", updatedAt ?: JSONObject.NULL)
    }.toString()

}
