package se.sydavex.tmtl

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.sydavex.tmtl.stubs.StandInServer
import se.sydavex.tmtl.stubs.StandInStore

/** Chapters tab → the guided café chapter → Study → Guided study. */
internal fun AppTest.openCafe() {
    tap("Chapters")
    tap("Ordering at a café")
    tap("Study")
    tap("Guided study")
}

/** Job 15: guided chapter study, against the stand-in server's guided chapter "Ordering at a café". */
class GuidedChapterTest : AppTest(account = "learner@tmtl.example") {
    private val cafe = "ordering-at-a-cafe"
    private val cafeSteps = listOf(
        "cafe-gist", "cafe-flashcards", "cafe-audio-choice", "cafe-connect", "cafe-phrases", "cafe-detail",
        "cafe-sentence-choice", "cafe-recall", "cafe-role-play", "cafe-exit", "cafe-summary",
    )

    /** The learner's progress in [slug] as the server holds it. */
    private fun progress(slug: String = cafe) = store.progress(store.user("learner@tmtl.example"), slug)

    /** The learner has done the café steps before [step] on another visit; the server holds that. */
    private fun doneBefore(step: String, section: String) {
        store.progress[1L to cafe] = StandInStore.Progress(
            status = "in_progress", sectionId = section, activityId = step, completed = cafeSteps.takeWhile { it != step },
        )
    }

    private fun attempts(activityId: String) = store.attempts.filter { it.body.getString("activity_id") == activityId }.map { it.body }

    /** Clicks the star (or unstar, per [description]) on the card that shows [text]. */
    private fun tapStar(text: String, description: String) = tap(hasContentDescription(description) and hasParent(hasAnyChild(hasText(text))))

    /** Waits until the card that shows [text] carries the star button [description]. */
    private fun starShows(text: String, description: String) = compose.waitUntil(TIMEOUT_MS) {
        compose.onAllNodes(hasContentDescription(description) and hasParent(hasAnyChild(hasText(text)))).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the microphone with [label], waits out its check, and records a phrase. */
    private fun record(label: String) {
        tap(label)
        recordAPhrase()
    }

    /** Picks each of [answers] in turn on a choice activity's questions, after [before] the question, and finishes it. */
    private fun answerEach(answers: List<String>, before: (Int) -> Unit = {}) = answers.forEachIndexed { index, answer ->
        shows("${index + 1} of ${answers.size}")
        before(index)
        tap(answer)
        shows("Correct")
        tap(if (index < answers.lastIndex) "Next" else "Finish")
    }

    private val scrollable = SemanticsMatcher("scrolls vertically") {
        it.config.getOrElseNullable(SemanticsProperties.VerticalScrollAxisRange) { null }?.let { range -> range.maxValue() > 0f } == true
    }

    /** How far the activity page is scrolled. */
    private fun pageScroll() = compose.onAllNodes(scrollable).fetchSemanticsNodes().first().config[SemanticsProperties.VerticalScrollAxisRange].value()

    @Test
    fun startAnswerFinishMoveLeaveAndReturn() {
        openCafe()
        shows("0 of 11 activities done")
        tap("Start")
        shows("Ordering at a café · step 1 of 11")
        waitFor { progress().status == "in_progress" && progress().activityId == "cafe-gist" }
        // The dialogue's gist, with the answers below the messages: a wrong answer is marked.
        tap(listOf("Order an iced coffee", "Say that is all", "Order a hot milk tea", "Ask the price").first { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() })
        shows("Not quite. Try another answer.")
        val scrolled = pageScroll()
        assertTrue(scrolled > 0f)
        // Leave for the chapter list and return: the step and its scroll place are kept.
        tap("Back to chapters")
        shows("Chapter study in progress")
        tap("Return")
        shows("What is this conversation about?")
        assertEquals(scrolled, pageScroll())
        tap("Order a drink and pay")
        shows("Correct")
        waitFor { attempts("cafe-gist").size == 1 }
        assertTrue(attempts("cafe-gist").single().getBoolean("final_correct"))
        tap("Finish")
        // The next activity: flashcards, one card at a time.
        shows("Ordering at a café · step 2 of 11")
        waitFor { progress().completed == listOf("cafe-gist") && progress().activityId == "cafe-flashcards" }
        shows("1 of 6")
        tap("Reveal")
        shows("milk tea")
        // Milk tea is starred from the seed; the learner takes the star off.
        tapStar("milk tea", "Unstar")
        waitFor { (1L to 9L) !in store.stars }
        starShows("milk tea", "Star")
        tap("Next")
        shows("2 of 6")
        waitFor { progress().cursor == 1 }
        tap("Previous")
        shows("1 of 6")
        waitFor { progress().cursor == 0 }
    }

    @Test
    fun continueThroughChoicesPairsAndPhraseCards() {
        doneBefore("cafe-audio-choice", "listen")
        // A started chapter opens where the learner left it.
        openCafe()
        shows("Ordering at a café · step 3 of 11")
        // Hear a word and pick its meaning: first a wrong one, then each right one.
        answerEach(listOf("milk tea", "coffee", "hot", "iced, cold")) { index ->
            if (index == 0) {
                tap("coffee")
                shows("Not quite. Try another answer.")
            }
        }
        // Pair each meaning with its Cantonese; a wrong pair is refused.
        shows("Ordering at a café · step 4 of 11")
        tap("hot")
        tap("凍\ndung3")
        shows("Not a pair. Try again.")
        listOf("milk tea" to "奶茶\nnaai5 caa4", "coffee" to "咖啡\ngaa3 fe1", "hot" to "熱\njit6", "iced, cold" to "凍\ndung3",
            "one cup" to "一杯\njat1 bui1", "to want" to "要\njiu3").forEach { (meaning, cantonese) ->
            tap(meaning)
            tap(cantonese)
        }
        shows("All pairs matched")
        tap("Finish")
        // Phrase cards: the pattern (a resource of its own) and an example sentence (a card) get stars.
        shows("Ordering at a café · step 5 of 11")
        tapStar("I'd like a cup of …", "Star")
        waitFor { (1L to "li-pattern-want") in store.resourceStars }
        starShows("I'd like a cup of …", "Unstar")
        tapStar("An iced coffee, please.", "Star")
        waitFor { (1L to 17L) in store.stars }
        starShows("An iced coffee, please.", "Unstar")
        tap("Finish")
        // Word and phrase detail.
        shows("Ordering at a café · step 6 of 11")
        shows("how much (money)")
        tap("Finish")
        // Hear a sentence and pick its meaning, once with the Jyutping shown.
        shows("Ordering at a café · step 7 of 11")
        tap("Show the Jyutping")
        shows("ngo5 jiu3 jat1 bui1 jit6 naai5 caa4")
        answerEach(listOf("I'd like a cup of hot milk tea.", "An iced coffee, please.", "How much is it?", "Forty dollars."))
        shows("Say this")
        waitFor { progress().activityId == "cafe-recall" }
        assertEquals(cafeSteps.take(7), progress().completed)
        val choices = attempts("cafe-audio-choice")
        assertEquals(
            mapOf("li-milk-tea" to false, "li-coffee" to true, "li-hot" to true, "li-iced" to true),
            choices.associate { it.getString("learning_item_id") to it.getBoolean("first_attempt_correct") },
        )
        assertEquals(1, attempts("cafe-sentence-choice").first().getInt("hint_level"))
    }

    /** On a phone of usual height: the recall and its recorder fill the screen without scrolling. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun answerSpokenRecallAndRolePlayWithTheMicrophone() {
        // The user's "Allow" for the microphone.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        doneBefore("cafe-recall", "speak")
        openCafe()
        // Spoken recall: say the sentence from memory, once with the Jyutping as a hint.
        shows("Ordering at a café · step 8 of 11")
        shows("I'd like a cup of hot milk tea.")
        tap("Need a hint?")
        tap("Show the Jyutping")
        shows("ngo5 jiu3 jat1 bui1 jit6 naai5 caa4")
        record("Record your answer")
        shows("Recall with a hint")
        tap("Good")
        tap("Save recall")
        shows("Recall already saved")
        tap("Next")
        shows("How much is it?")
        record("Record your answer")
        shows("Recall from memory")
        tap("Easy")
        tap("Save recall")
        shows("Recall already saved")
        tap("Finish")
        // Role play: the customer's three turns, each replied to out loud and graded.
        shows("Ordering at a café · step 9 of 11")
        for (turn in 1..3) {
            shows("Turn $turn of 3 · customer")
            record("Record your reply")
            shows("Valid example replies")
            tap("Good")
            tap(if (turn < 3) "Next" else "Finish")
        }
        shows("Ordering at a café · step 10 of 11")
        waitFor { progress().activityId == "cafe-exit" }
        assertEquals(cafeSteps.take(9), progress().completed)
        val recalls = attempts("cafe-recall")
        assertEquals(listOf("s-order-milk-tea", "s-how-much"), recalls.map { it.getString("sentence_id") })
        assertEquals(listOf("good", "easy"), recalls.map { it.getString("memory_self_grade") })
        assertEquals("jyutping", recalls[0].getJSONArray("hint_types").getString(0))
        assertEquals(listOf("t2", "t4", "t5"), attempts("cafe-role-play").map { it.getString("dialogue_turn_id") })
    }

    @Test
    fun finishTheChapterAndSeeTheReviewSchedule() {
        doneBefore("cafe-exit", "finish")
        openCafe()
        // The exit challenge: hear each message and pick what it is for.
        shows("Ordering at a café · step 10 of 11")
        answerEach(listOf("Order an iced coffee", "Ask the price"))
        shows("What you practised")
        // The review schedule, from the top bar's menu: the two messages just answered.
        tapIcon("More")
        tap("Review schedule")
        shows("唔該，一杯凍咖啡。 (An iced coffee, please.)")
        shows("幾多錢呀？ (How much is it?)")
        shows("Sentence use · Next:", substring = true)
        tap("Close")
        gone("幾多錢呀？ (How much is it?)")
        tap("Finish")
        shows("Chapter complete")
        waitFor { progress().status == "completed" }
        assertEquals(cafeSteps, progress().completed)
        assertEquals(2, store.skillReviews.count { it.userId == 1L && it.slug == cafe && it.skillType == "sentence_usage" })
    }

    @Test
    fun matchClockTimesInTellingTheTime() {
        store.progress[1L to "telling-the-time"] = StandInStore.Progress(
            status = "in_progress", sectionId = "time-words", activityId = "time-match", completed = listOf("time-flashcards"),
        )
        tap("Chapters")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Telling the time"))
        tap("Telling the time")
        tap("Study")
        tap("Guided study")
        shows("Telling the time · step 2 of 4")
        // Hear the time and pick the clock, then see the clock and pick the Cantonese, in turn.
        answerEach(listOf("03:00", "七點半。\ncat1 dim2 bun3", "10:00", "兩點三。\nloeng5 dim2 saam1")) { index ->
            if (index % 2 == 1) shows(listOf("07:30", "02:15")[index / 2])
        }
        shows("What time is it now?")
        waitFor { progress("telling-the-time").activityId == "time-recall" }
        assertEquals(setOf("s-three", "s-half-seven", "s-ten", "s-quarter-two"), attempts("time-match").map { it.getString("sentence_id") }.toSet())
    }

    @Test
    fun resetTheChapterFromTheMenu() {
        doneBefore("cafe-connect", "practise")
        openCafe()
        shows("Ordering at a café · step 4 of 11")
        tapIcon("More")
        tap("Reset chapter")
        shows("Reset chapter?")
        tap("Reset")
        shows("Guided chapter reset.")
        shows("0 of 11 activities done")
        assertEquals(1L, progress().generation)
        assertEquals("not_started", progress().status)
        assertEquals(emptyList<String>(), progress().completed)
        // The next start carries the new generation, and the server takes it.
        tap("Start")
        shows("Ordering at a café · step 1 of 11")
        waitFor { progress().status == "in_progress" && progress().activityId == "cafe-gist" }
        assertEquals(1L, progress().generation)
    }

    @Test
    fun staleGenerationReloadsAndTheCachedStepOpensOffline() {
        openCafe()
        tap("Start")
        shows("Ordering at a café · step 1 of 11")
        tap("Order a drink and pay")
        tap("Finish")
        shows("Ordering at a café · step 2 of 11")
        waitFor { progress().activityId == "cafe-flashcards" }
        // Behind the app's back (another device) the chapter was reset and done again up to the phrase cards.
        progress().apply {
            generation = 3
            activityId = "cafe-phrases"
            sectionId = "practise"
            completed = cafeSteps.take(4)
        }
        // The app's next move carries the old generation: the server refuses it, and the app shows the server's state.
        tap("Reveal")
        tap("Next")
        shows("Ordering at a café · step 5 of 11")
        shows("I'd like a cup of …")
        assertEquals(0, progress().cursor)
        // Kept in step: finishing the phrase cards is taken at the new generation.
        tap("Finish")
        shows("Ordering at a café · step 6 of 11")
        waitFor { progress().completed == cafeSteps.take(5) && progress().activityId == "cafe-detail" }
        assertEquals(3L, progress().generation)
        // Without the server, reopening the chapter shows the cached step, offline.
        tap("Back to chapters")
        tap("End")
        StandInServer.stop()
        tap("Study")
        tap("Guided study")
        shows("Ordering at a café · step 6 of 11")
        shows("how much (money)")
        shows("Offline review — changes are unavailable until reconnected.")
        compose.onNode(hasText("Finish") and hasClickAction()).assertIsNotEnabled()
    }
}
