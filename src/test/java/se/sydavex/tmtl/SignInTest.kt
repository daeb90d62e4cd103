/*
 * Walks one sign-in flow end to end: a wrong password shows the error, a corrected one opens the
 * study screen, and sign-out returns to the login screen, checking the server's token map while
 * signed in and again after signing out.
 */
package se.sydavex.tmtl

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun wrongPasswordShowsTheErrorThenSignInAndSignOut() {
        signIn("learner@tmtl.example", "wrong-pass-1")
        shows("Sign in failed. Check your details and connection, then try again.")

        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("learner-pass-1")
        tap("Sign in")
        shows("Repetition", substring = true)
        // The values must be exactly user 1's one token, so the failed attempt issued none.
        assertEquals(listOf(1L), store.tokens.values.toList())

        openDrawer()
        tap("Sign out")
        shows("I have an invitation")
        assertFalse(1L in store.tokens.values)
    }
}
