package se.sydavex.tmtl

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16: the admin's recordings workspace: tabs, search, a public recording recorded and uploaded, one deleted, a comment. */
class AdminRecordingsTest : AppTest(account = "admin@tmtl.example") {
    private fun recordingsOf(cardId: Long) = store.adminRecordings.filter { it.cardId == cardId }

    /** Scrolls the list to [text] once the list holding it has loaded. */
    private fun scrollListTo(text: String) {
        compose.waitUntil(TIMEOUT_MS) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
        shows(text)
    }

    private val voiceHeard = SemanticsMatcher("the level meter shows a voice") {
        it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.let { info -> info.current > 0.3f } == true
    }

    @Test
    fun tabsSearchRecordDeleteAndComment() {
        // The admin opens on the requested tab: the learner asked for audio of card 6.
        shows("Requested (1)")
        shows("How are you?")
        tap("Complete (6)")
        scrollListTo("milk tea")
        gone("How are you?")
        tap("All (30)")
        scrollListTo("good morning")
        type("Search", "coffee")
        gone("good morning")
        scrollListTo("An iced coffee, please.")
        scrollListTo("coffee")

        // A public recording of "coffee" (card 10, the first match), recorded with the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasText("Record"))
        tap(hasText("Record public audio"))
        tap(hasText("Start recording"))
        // Stopped once the level meter shows the voice that follows the microphone's quiet start.
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(voiceHeard, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap(hasText("Stop recording"))
        waitFor { recordingsOf(10).size == 2 }
        shows("Public audio saved")
        assertEquals("Ada Admin", recordingsOf(10).last().adminName)
        shows("Recording 2")

        // The older recording is deleted.
        tap(hasContentDescription("Delete recording"))
        shows("Delete recording?")
        tap("Delete")
        waitFor { recordingsOf(10).map { it.number } == listOf(2) }
        gone("Recording 1")

        // A public note on "coffee".
        tap(hasText("Comment"))
        shows("Comment on coffee")
        tap("Public note")
        type("Comment", "Keep the fe1 high and level.")
        tap("Save")
        waitFor { store.comments.any { it.cardId == 10L && it.body == "Keep the fe1 high and level." } }
        val comment = store.comments.last()
        assertEquals("public" to "Ada Admin", comment.kind to comment.adminName)
        scrollListTo("Public note: Keep the fe1 high and level.")
    }
}
