/*
 * Shows the sign-in form and passes the entered email and password up through onLogin, leaving the
 * sign-in itself to whoever supplies state. The two fields are local remembered state, while
 * loading, errorMessage and message come from AppState. When loading is true, every input is
 * disabled, a spinner shows and the button text changes, so a second request cannot be sent while
 * one is running.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import se.sydavex.tmtl.model.AppState

/**
 * Email and password sign-in. A failed sign-in shows the errorMessage the view model sets;
 * "I have an invitation" opens the invitation flow on a blank entry screen.
 */
@Composable
fun LoginScreen(
    state: AppState,
    onLogin: (String, String) -> Unit,
    onOpenInvitation: () -> Unit
) {
    // Held only in remember, so the typed values are lost when the screen leaves composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AccountOnboardingLayout {
        Text(
            text = "TMTL: Cantonese",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            enabled = !state.loading,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            enabled = !state.loading,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // The error and the plain message each show whenever they are set, and both can show at
        // once; nothing here clears them.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        state.message?.let { Text(it) }
        if (state.loading) CircularProgressIndicator()
        // The email is trimmed before it reaches onLogin, but the password is passed as typed. An
        // email of only spaces keeps the button disabled, because the check is isNotBlank. A
        // password of only spaces enables it, because that check is isNotEmpty.
        Button(
            onClick = { onLogin(email.trim(), password) },
            enabled = !state.loading && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (state.loading) "Signing in…" else "Sign in")
        }
        // Disabled while loading, so the invitation flow cannot be opened in the middle of a
        // sign-in.
        TextButton(
            onClick = onOpenInvitation,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("I have an invitation")
        }
    }
}
