package se.sydavex.tmtl

import androidx.compose.runtime.Composer
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.network.TmtlApi

/**
 * Captures the chapter state and onOpenChapterList so recomposeGuidedChapterFooter can rerun with
 * a Composer and an Int. canJump, totalActivities and maxUnlockedIndex stay fixed.
 */
class GuidedChapterFooterRecompose(
    val chapter: GuidedChapter,
    val activity: GuidedChapterActivity,
    val progress: GuidedChapterProgress,
    val canJump: Boolean,
    val totalActivities: Int,
    val showStandardFooter: Boolean,
    val api: TmtlApi,
    val viewModel: TmtlViewModel,
    val onOpenChapterList: () -> Unit,
    val maxUnlockedIndex: Int
) : (Composer, Int) -> Any? {
    /**
     * composer and force are appended after all the captured fields.
     */
    override fun invoke(composer: Composer, force: Int): Any? = recomposeGuidedChapterFooter(
        chapter,
        activity,
        progress,
        canJump,
        totalActivities,
        showStandardFooter,
        api,
        viewModel,
        onOpenChapterList,
        maxUnlockedIndex,
        composer,
        force
    )
}
