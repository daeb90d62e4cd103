/*
 * Checks the first screen at launch: signed out it is the login form, and with a stored token it
 * opens signed in.
 */
package se.sydavex.tmtl

import org.junit.Test

class StartUpTest : AppTest() {
    @Test
    fun signedOutUserSeesTheLoginScreen() {
        shows("I have an invitation")
        shows("Email")
    }
}

class SignedInStartUpTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun storedTokenOpensTheAppSignedIn() {
        shows("Repetition", substring = true)
        shows("Lena Learner")
    }
}
