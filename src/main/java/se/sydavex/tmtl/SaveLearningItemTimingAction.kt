package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedLearningItem
import se.sydavex.tmtl.model.GuidedRecording

/**
 * Differs from SaveGuidedTimingAction by carrying item, selectedItem, progress, index and
 * timingDraft. index and selectedTiming are fixed at construction, while the draft states are read
 * at call time.
 */
class SaveLearningItemTimingAction(
    val item: GuidedLearningItem,
    val selectedItem: GuidedLearningItem,
    val selectedIds: Set<String>,
    val enabled: Boolean,
    val viewModel: TmtlViewModel,
    val activity: GuidedChapterActivity,
    val progress: GuidedChapterProgress,
    val visibleItems: List<GuidedLearningItem>,
    val recording: GuidedRecording?,
    val selectedTiming: String,
    val index: Int,
    val sourceDraft: MutableState<String>,
    val translationDraft: MutableState<String>,
    val reviewNoteDraft: MutableState<String>,
    val professorNoteDraft: MutableState<String>,
    val timingDraft: MutableState<String>,
    val selectedSourcePartIds: List<String>,
    val convertMultipleToSingle: MutableState<Boolean>,
    val role: MutableState<*>
) : () -> Any? {
    /**
     * The five MutableState<String> drafts share a type, so swapping two of them compiles but
     * saves text into the wrong field.
     */
    override fun invoke(): Any? = saveLearningItemTiming(
        item,
        selectedItem,
        selectedIds,
        enabled,
        viewModel,
        activity,
        progress,
        visibleItems,
        recording,
        selectedTiming,
        index,
        sourceDraft,
        translationDraft,
        reviewNoteDraft,
        professorNoteDraft,
        timingDraft,
        selectedSourcePartIds,
        convertMultipleToSingle,
        role
    )
}
