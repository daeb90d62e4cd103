package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedLearningItem

/**
 * Has the same fields as PartTimingAction. Only the target, onPartTimingAlternateAction, differs.
 * item may be null and is forwarded unchanged.
 */
class PartTimingAlternateAction(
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
    /**
     * Keep this order in step with PartTimingAction's.
     */
    override fun invoke(): Any? = onPartTimingAlternateAction(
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
