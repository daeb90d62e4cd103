package se.sydavex.tmtl

import org.junit.Test

/** Job 17: the admin's feedback inbox: filter by status and move an item through processing, implemented and denied. */
class AdminFeedbackTest : AppTest(account = "admin@tmtl.example") {
    private val quietAudio = "The audio for 奶茶 is a little quiet."

    private fun statusOf(message: String) = store.feedback.first { it.message == message }.status

    @Test
    fun filterByStatusAndMoveAnItem() {
        shows("Requested (1)")
        openDrawer()
        tap("Feedback inbox")
        shows("New (1)")
        shows("Processing (1)")
        shows(quietAudio)
        // The card it is about.
        shows("milk tea")

        tap("Denied")
        waitFor { statusOf(quietAudio) == "denied" }
        shows("Feedback marked denied.")
        shows("No feedback here.")
        tap("Denied (1)")
        shows(quietAudio)

        tap("Implemented")
        waitFor { statusOf(quietAudio) == "implemented" }
        tap("Implemented (1)")
        shows(quietAudio)

        tap("Processing")
        waitFor { statusOf(quietAudio) == "processing" }
        tap("Processing (2)")
        shows(quietAudio)
        shows("Could the study screen show my streak?")
        shows("Denied (0)")
    }
}
