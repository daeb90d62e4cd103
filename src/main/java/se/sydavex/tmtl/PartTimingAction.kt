package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedLearningItem

/**
 * Captures the part-timing inputs for onPartTimingAction. item may be null and is passed on as is.
 * The states and drafts are read at call time.
 */
class PartTimingAction(
    val item: GuidedLearningItem?,
    val activePartId: MutableState<String?>,
    val playbackPart: MutableState<*>,
    val enabled: Boolean,
    val viewModel: TmtlViewModel,
    val activity: GuidedChapterActivity,
    val scope: CoroutineScope,
    val sourceStartDraft: MutableState<String>,
    val sourceEndDraft: MutableState<String>
) : () -> Any? {
    override fun invoke(): Any? = onPartTimingAction(
        item,
        activePartId,
        playbackPart,
        enabled,
        viewModel,
        activity,
        scope,
        sourceStartDraft,
        sourceEndDraft
    )
}
