package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.GuidedChapterActivity

/**
 * The form fields are shared states read at call time, so edits made after this is built are still
 * saved. activities and activity stay fixed.
 */
class SaveContentActivityAction(
    val activities: List<GuidedChapterActivity>,
    val viewModel: TmtlViewModel,
    val activity: GuidedChapterActivity,
    val selectedType: MutableState<*>,
    val position: MutableState<Int>,
    val targetListId: MutableState<String?>,
    val targetRowsText: MutableState<String?>,
    val pairsText: MutableState<String?>,
    val direction: MutableState<String?>,
    val acceptedAnswers: MutableState<String?>,
    val audioItems: MutableState<String?>,
    val text: MutableState<String?>,
    val optionsText: MutableState<String?>,
    val correctIndex: MutableState<String?>,
    val label: MutableState<String?>
) : () -> Any? {
    /**
     * Eight MutableState<String?> fields sit in a row, so the order must match
     * saveContentActivity. A swap compiles.
     */
    override fun invoke(): Any? = saveContentActivity(
        activities,
        viewModel,
        activity,
        selectedType,
        position,
        targetListId,
        targetRowsText,
        pairsText,
        direction,
        acceptedAnswers,
        audioItems,
        text,
        optionsText,
        correctIndex,
        label
    )
}
