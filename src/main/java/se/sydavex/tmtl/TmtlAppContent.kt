/*
 * Picks the top-level screen from the current AppState and draws any pending update dialog over
 * it. Signed-out users see invitation onboarding when an invitation exists, and the login screen
 * otherwise. Signed-in users without a learning path must choose one, and everyone else gets the
 * main app. Every callback is a bound view-model method (a method reference or its *Action
 * function object), so screens report events to the model instead of changing state themselves.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.network.TmtlApi

@Composable
internal fun TmtlAppContent(
    model: TmtlViewModel,
    api: TmtlApi,
    state: State<AppState>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .background(Paper),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters: authentication is checked first, so learningPath is only consulted
        // for signed-in users.
        when {
            !state.value.authenticated -> {
                val invitation = state.value.invitation
                if (invitation != null) {
                    // When the invitation's revision changes, the onboarding screen's remembered
                    // state is discarded and rebuilt from scratch.
                    key(invitation.revision) {
                        InvitationOnboardingScreen(
                            state = invitation,
                            onPreview = PreviewInvitationAction(model),
                            onAccept = AcceptInvitationAction(model),
                            onCancel = CancelInvitationAction(model),
                            onUseAnother = UseAnotherInvitationAction(model),
                        )
                    }
                } else {
                    LoginScreen(
                        state = state.value,
                        onLogin = LoginAction(model),
                        onOpenInvitation = OpenInvitationAction(model),
                    )
                }
            }
            state.value.learningPath == null -> AccountPathSelectionScreen(
                state = state.value,
                onSelect = SelectLearningPathAction(model),
                onRetry = RefreshAction(model),
                onLogout = LogoutAction(model),
            )
            else -> AuthenticatedApp(state.value, model, api)
        }
        // The update dialog comes after the when inside the Box, so it sits above whichever screen
        // is showing. It is mandatory only when minSupportedVersion exceeds this build's version
        // code (118): 119 gives true, and 118 gives false.
        state.value.availableUpdate?.let { update ->
            UpdateDialog(
                update = update,
                installing = state.value.updateInstalling,
                message = state.value.updateMessage,
                mandatory = update.minSupportedVersion > BuildConfig.VERSION_CODE,
                onInstall = InstallUpdateAction(model),
                onDismiss = DismissUpdateAction(model),
                onDismissMessage = model::dismissMessage,
                onOpenInstallSettings = OpenInstallPermissionSettingsAction(model),
            )
        }
    }
}
