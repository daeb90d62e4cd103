/*
 * Saves the page's scroll position for a guided activity when its Compose effect is disposed, so
 * the view model keeps the offset under that activity's id.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import se.sydavex.tmtl.model.GuidedChapterActivity

internal class GuidedActivityScrollDisposable(
    private val viewModel: TmtlViewModel,
    private val activity: GuidedChapterActivity,
    private val pageScroll: ScrollState,
) : DisposableEffectResult {
    override fun dispose() {
        // The ScrollState is read at disposal time, so the saved value is the final offset, not
        // the one at creation.
        viewModel.updateGuidedScroll(activity.id, pageScroll.value)
    }
}
