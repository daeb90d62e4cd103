package se.sydavex.tmtl

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import se.sydavex.tmtl.stubs.StandInStore

/** Job 18: the learner sends general feedback from the drawer, reports a card and comments on a guided step. */
class SendFeedbackTest : AppTest(account = "learner@tmtl.example") {
    /** Sends [message] from the open feedback dialog and gives what the server then holds. */
    private fun send(message: String): StandInStore.Feedback {
        type("Your feedback", message)
        tap("Send")
        waitFor { store.feedback.any { it.message == message } }
        shows("Feedback saved for later review.")
        tap("Close")
        return store.feedback.first { it.message == message }
    }

    @Test
    fun generalCardAndGuidedStepFeedback() {
        // General, from the drawer.
        shows("good morning")
        openDrawer()
        tap("Send feedback")
        shows("Send feedback")
        val general = send("Please add a dark theme.")
        assertEquals(Triple("general", null, null), Triple(general.kind, general.cardId, general.context))

        // A card issue, from the flag on the study card.
        tapIcon("Report card issue")
        shows("Report a card issue")
        val card = send("The jyutping should show san4 in another colour.")
        assertEquals("card" to 2L, card.kind to card.cardId)

        // A guided step, from the player's overflow menu.
        openCafe()
        tap("Start")
        shows("What is this conversation about?")
        tapIcon("More")
        compose.onNode(hasText("Send feedback") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        shows("Feedback on this step")
        val step = send("The question is hard to hear.")
        assertEquals("guided_step" to null, step.kind to step.cardId)
        val context = step.context!!
        assertEquals(
            listOf("guided_step", "ordering-at-a-cafe", "cafe-gist", "dialogue_gist", 1),
            listOf(context.getString("type"), context.getString("chapter_slug"), context.getString("activity_id"),
                context.getString("activity_type"), context.getInt("step_number")),
        )
    }
}
