package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedLearningItem
import se.sydavex.tmtl.model.GuidedRecording

/**
 * Binds every input of saveGuidedTiming so the save can run later with no arguments. Plain values
 * are fixed when this is built, but the MutableState drafts are read when it is invoked.
 */
class SaveGuidedTimingAction(
    val startValue: GuidedTimeValue,
    val endValue: GuidedTimeValue,
    val selectedIds: Set<String>,
    val enabled: Boolean,
    val viewModel: TmtlViewModel,
    val chapterAndActivity: GuidedChapterActivity,
    val visibleItem: List<GuidedLearningItem>,
    val manualRecording: GuidedRecording?,
    val selectedTiming: String,
    val manualStartText: String,
    val manualEndText: String,
    val manualSourceDraft: MutableState<String>,
    val manualTranslationDraft: MutableState<String>,
    val manualReviewNoteDraft: MutableState<String>,
    val manualProfessorNoteDraft: MutableState<String>,
    val selectedSourcePartIds: List<String>,
    val convertMultipleToSingle: MutableState<Boolean>,
    val role: MutableState<*>
) : () -> Any? {
    /**
     * The argument order must match saveGuidedTiming exactly. The three String fields and the four
     * draft states share types, so a swap still compiles.
     */
    override fun invoke(): Any? = saveGuidedTiming(
        startValue,
        endValue,
        selectedIds,
        enabled,
        viewModel,
        chapterAndActivity,
        visibleItem,
        manualRecording,
        selectedTiming,
        manualStartText,
        manualEndText,
        manualSourceDraft,
        manualTranslationDraft,
        manualReviewNoteDraft,
        manualProfessorNoteDraft,
        selectedSourcePartIds,
        convertMultipleToSingle,
        role
    )
}
