/*
 * Hosts the Compose UI and routes invitation links from VIEW intents into the view model. A link
 * arriving through onCreate or onNewIntent is held in Compose state. A keyed effect then hands it
 * to receiveInvitationLink and clears it. onCreate also paints both system bars black with light
 * icons and builds the storage, API, update and cache services for the view model factory.
 */
package se.sydavex.tmtl

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import se.sydavex.tmtl.data.ChapterProgressStore
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.network.TmtlApi
import se.sydavex.tmtl.update.AppUpdateChecker

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so assigning it recomposes and restarts the LaunchedEffect keyed on
     * it.
     */
    private var pendingInvitationLink by mutableStateOf<String?>(null)

    // Takes the link from a VIEW intent and turns the intent into a plain MAIN one.
    private fun captureInvitationIntent(incoming: Intent?) {
        if (incoming == null || incoming.action != Intent.ACTION_VIEW) return
        // A VIEW intent without data still stores an empty string, so the model is still called.
        pendingInvitationLink = incoming.dataString ?: ""
        // After this mutation, a later call with the same intent object returns at the action
        // check and captures nothing.
        incoming.data = null
        incoming.action = Intent.ACTION_MAIN
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        captureInvitationIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This handles a link that launched the activity; onNewIntent handles links that arrive
        // while it is running.
        captureInvitationIntent(intent)
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        val tokenStore = SecureTokenStore(this)
        val userModeStore = UserModeStore(this)
        val api = TmtlApi(tokenStore)
        val updateChecker = AppUpdateChecker(this)
        val guidedStudyCache = GuidedStudyCache(this)
        setContent {
            val progressStore = remember { ChapterProgressStore(this) }
            // viewModel returns an existing model across recreation, so the factory and these
            // services are used only when no model exists yet.
            val model: TmtlViewModel = viewModel(
                factory = TmtlViewModelFactory(api, updateChecker, userModeStore, progressStore, guidedStudyCache),
            )
            // Resetting the link to null restarts the effect with nothing to do, so the same link
            // arriving twice is still delivered both times.
            LaunchedEffect(pendingInvitationLink) {
                pendingInvitationLink?.let { link ->
                    model.receiveInvitationLink(link)
                    pendingInvitationLink = null
                }
            }
            TmtlApp(model, api)
        }
    }
}
