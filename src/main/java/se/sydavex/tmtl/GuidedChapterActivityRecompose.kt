package se.sydavex.tmtl

import androidx.compose.runtime.Composer
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.network.TmtlApi

/**
 * Captures the chapter, activity and progress so recomposeGuidedChapterActivity can rerun with
 * only a Composer and an Int.
 */
class GuidedChapterActivityRecompose(
    val entryChapter: GuidedChapter,
    val activity: GuidedChapterActivity,
    val progress: GuidedChapterProgress,
    val enabled: Boolean,
    val api: TmtlApi,
    val viewModel: TmtlViewModel,
    val chapterComplete: Boolean,
    val highestUnlockedIndex: Int
) : (Composer, Int) -> Any? {
    /**
     * composer and force come from the caller on each run. A changed input needs a new instance.
     */
    override fun invoke(composer: Composer, force: Int): Any? = recomposeGuidedChapterActivity(
        entryChapter,
        activity,
        progress,
        enabled,
        api,
        viewModel,
        chapterComplete,
        highestUnlockedIndex,
        composer,
        force
    )
}
