/*
 * Builds TmtlViewModel for ViewModelProvider and passes it the API, update checker, mode store,
 * progress store and cache held here.
 */
package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import se.sydavex.tmtl.data.ChapterProgressStore
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.network.TmtlApi
import se.sydavex.tmtl.update.AppUpdateChecker

internal class TmtlViewModelFactory(
    private val api: TmtlApi,
    private val updateChecker: AppUpdateChecker,
    private val userModeStore: UserModeStore,
    private val chapterProgressStore: ChapterProgressStore,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that TmtlViewModel cannot be assigned to fails require with
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(TmtlViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return TmtlViewModel(
            api,
            updateChecker,
            userModeStore,
            chapterProgressStore,
            guidedStudyCache,
        ) as T
    }
}
