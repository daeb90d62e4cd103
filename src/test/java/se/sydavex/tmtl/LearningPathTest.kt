/*
 * Covers the path chooser shown to an account without a learning path. A freshly invited account
 * picks a path and the store records its id. A learner whose path is cleared sees the chooser, and
 * Retry then loads the home screen once a path has been set elsewhere.
 */
package se.sydavex.tmtl

import org.junit.Assert.assertEquals
import org.junit.Test

class LearningPathTest : AppTest() {
    @Test
    fun invitedAccountChoosesAPath() {
        tap("I have an invitation")
        type("Invitation link or code", "a7c1e5b9d3f7a1c5e9b3d7f1a5c9e3b7d1f5a9c3e7b1d5f9a3c7e1b5d9f3a7c1")
        tap("Review invitation")
        type("Name", "Sam Second")
        type("Password", "second-pass-1")
        type("Confirm password", "second-pass-1")
        tap("Create account")

        shows("Choose your language path")
        shows("Everyday Cantonese")
        tap("Cantonese for Travel")
        shows("Repetition", substring = true)
        assertEquals(2L, store.user("second.learner@tmtl.example").learningPathId)
    }

    @Test
    fun retryLoadsAPathChosenElsewhere() {
        store.user("learner@tmtl.example").learningPathId = null
        signIn("learner@tmtl.example", "learner-pass-1")
        shows("Choose your language path")
        shows("Everyday Cantonese")

        // Meanwhile the path is chosen on another device.
        store.user("learner@tmtl.example").learningPathId = 1
        // Retry fetches again instead of keeping the first empty result, so it sees the path
        // written straight into the store.
        tap("Retry")
        shows("Repetition", substring = true)
    }
}
