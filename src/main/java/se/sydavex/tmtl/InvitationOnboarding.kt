/*
 * Compose screens for joining through an invitation and then picking a language path.
 * InvitationOnboardingScreen draws itself from the parent's InvitationState and keeps the typed
 * text in its own remembered state. It hands every action back through callbacks, so the parent
 * owns stage changes, busy flags and errors. AccountPathSelectionScreen shows the paths held in
 * AppState the same way. Both screens put their content inside AccountOnboardingLayout, a shared
 * scrolling column.
 */
package se.sydavex.tmtl

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.InvitationState
import se.sydavex.tmtl.model.InvitationStage
import se.sydavex.tmtl.model.LearningPath

/**
 * The ACCEPT stage shows the account form. Any other stage shows the instructions, and the ENTRY
 * stage also shows the invitation field.
 */
@Composable
fun InvitationOnboardingScreen(
    state: InvitationState,
    onPreview: (String) -> Unit,
    onAccept: (name: String, password: String, confirmation: String) -> Unit,
    onCancel: () -> Unit,
    onUseAnother: () -> Unit
) {
    // Held with remember, so the text survives recomposition but is lost once the screen leaves
    // composition. The parent sees these values only when the button hands them over.
    var invitation by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    val accepting = state.stage == InvitationStage.ACCEPT
    // True only while account creation is running. A busy invitation check leaves this false, so
    // cancel and back still work during that check.
    val redeeming = accepting && state.busy
    // While redeeming, the back press is consumed and does nothing, instead of reaching onCancel.
    BackHandler(onBack = { if (!redeeming) onCancel() })
    AccountOnboardingLayout {
        Text(
            text = "TMTL: Cantonese",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = if (accepting) "Create your account" else "Use your invitation",
            style = MaterialTheme.typography.headlineMedium
        )
        if (accepting) {
            Text("Invited email", style = MaterialTheme.typography.labelLarge)
            // orEmpty gives an empty line when the preview or its email is null.
            Text(
                state.preview?.email.orEmpty(),
                fontWeight = FontWeight.SemiBold
            )
            Text("Choose a name and a password with at least 8 characters.")
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                enabled = !state.busy,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                enabled = !state.busy,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = confirmation,
                onValueChange = { confirmation = it },
                label = { Text("Confirm password") },
                enabled = !state.busy,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // The hint waits until something is typed in confirmation, so an empty confirmation
            // field is not flagged.
            if (confirmation.isNotEmpty() && confirmation != password) {
                Text(
                    "Passwords must match.",
                    color = MaterialTheme.colorScheme.error
                )
            }
        } else {
            Text(
                "Paste the invitation link or code you received. " +
                    "Your email is provided by the invitation."
            )
            // Stages other than ENTRY and ACCEPT show the instructions without any input field.
            if (state.stage == InvitationStage.ENTRY) {
                OutlinedTextField(
                    value = invitation,
                    onValueChange = { invitation = it },
                    label = { Text("Invitation link or code") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // The parent's error appears in both modes, above the progress indicator.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        if (state.busy) {
            CircularProgressIndicator()
            Text(if (redeeming) "Creating your account…" else "Checking invitation…")
        }
        // In accept mode, name "Ann" with password and confirmation both "abcdefgh" (8 characters)
        // enables the button, while "abcdefg" (7) disables it. Any busy state disables it in
        // either mode.
        val enabled = !state.busy && if (accepting) {
            name.isNotBlank() &&
                password.length >= 8 &&
                password == confirmation
        } else {
            invitation.isNotBlank()
        }
        Button(
            onClick = {
                if (accepting) {
                    // The password values are copied before the fields are cleared and then passed
                    // to onAccept. A failed attempt therefore needs both passwords retyped, while
                    // the name is kept.
                    val currentPassword = password
                    val currentConfirmation = confirmation
                    password = ""
                    confirmation = ""
                    onAccept(name, currentPassword, currentConfirmation)
                } else {
                    // The code is copied, then the field is cleared before onPreview receives it.
                    val code = invitation
                    invitation = ""
                    onPreview(code)
                }
            },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                when {
                    !accepting -> "Review invitation"
                    // This label only shows while the button is also disabled by busy.
                    state.busy -> "Creating account…"
                    else -> "Create account"
                }
            )
        }
        // Lets the user drop the previewed invitation; the parent decides what stage follows.
        if (accepting) {
            TextButton(
                onClick = onUseAnother,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Use a different invitation")
            }
        }
        // Stays usable through the invitation check and is blocked only during account creation,
        // matching the back handler.
        TextButton(
            onClick = onCancel,
            enabled = !redeeming,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Cancel")
        }
    }
}

/**
 * One button per loaded path; all buttons are disabled while state.loading is set.
 */
@Composable
fun AccountPathSelectionScreen(
    state: AppState,
    onSelect: (Long) -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit
) {
    AccountOnboardingLayout {
        Text("Choose your language path", style = MaterialTheme.typography.headlineMedium)
        Text("Your account is ready. Choose a path to begin studying.")
        if (state.loading) CircularProgressIndicator()
        (state.errorMessage ?: state.message)?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Each button passes only the path's id to onSelect.
        state.availablePaths.forEach { path ->
            Button(
                onClick = { onSelect(path.id) },
                enabled = !state.loading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    Text(path.name, fontWeight = FontWeight.Bold)
                    Text(
                        listOfNotNull(path.writingSystem, path.variant).joinToString(" · "),
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
        // Shown only after loading ends with no paths, so an in-flight load does not show it.
        if (!state.loading && state.availablePaths.isEmpty()) {
            Text("No language paths loaded. Retry or sign out and return later.")
        }
        // Retry and Sign out share the loading lock with the path buttons.
        TextButton(
            onClick = onRetry,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Retry")
        }
        TextButton(
            onClick = onLogout,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Sign out")
        }
    }
}

/**
 * Shared full-screen column for the onboarding screens, spacing children 16dp apart.
 */
@Composable
internal fun AccountOnboardingLayout(content: @Composable () -> Unit) {
    // Modifier order matters here. The background comes before imePadding, so it also fills the
    // area behind the keyboard. imePadding comes before verticalScroll, so the scroll viewport
    // shrinks above the keyboard. The 24dp padding comes after the scroll, so it sits inside the
    // scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}
