package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence

/**
 * The sentence counterpart of SaveLearningItemTimingAction, with an extra audioDraft. index,
 * selectedTiming and visibleSentences are fixed at construction, while the drafts are read at call
 * time.
 */
class SaveSentenceTimingAction(
    val sentence: GuidedSentence,
    val selectedSentence: GuidedSentence,
    val selectedIds: Set<String>,
    val enabled: Boolean,
    val viewModel: TmtlViewModel,
    val activity: GuidedChapterActivity,
    val progress: GuidedChapterProgress,
    val visibleSentences: List<GuidedSentence>,
    val recording: GuidedRecording?,
    val selectedTiming: String,
    val index: Int,
    val sourceDraft: MutableState<String>,
    val translationDraft: MutableState<String>,
    val reviewNoteDraft: MutableState<String>,
    val professorNoteDraft: MutableState<String>,
    val timingDraft: MutableState<String>,
    val audioDraft: MutableState<String>,
    val selectedSourcePartIds: List<String>,
    val convertMultipleToSingle: MutableState<Boolean>,
    val role: MutableState<*>
) : () -> Any? {
    /**
     * Six MutableState<String> drafts sit in a row, so the order must match saveSentenceTiming
     * exactly. A swap between them still compiles.
     */
    override fun invoke(): Any? = saveSentenceTiming(
        sentence,
        selectedSentence,
        selectedIds,
        enabled,
        viewModel,
        activity,
        progress,
        visibleSentences,
        recording,
        selectedTiming,
        index,
        sourceDraft,
        translationDraft,
        reviewNoteDraft,
        professorNoteDraft,
        timingDraft,
        audioDraft,
        selectedSourcePartIds,
        convertMultipleToSingle,
        role
    )
}
