/*
 * Opens the Jyutping guide from the drawer once the home screen shows, then checks sample rows
 * from its tone, initials and finals sections. Calling performScrollTo on each heading or row
 * brings later parts of the guide into view before their text is looked up.
 */
package se.sydavex.tmtl

import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** Job 20: the learner reads the Jyutping guide's tone and sound rules. */
class JyutpingGuideTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun readTheToneAndSoundRules() {
        shows("good morning")
        openDrawer()
        tap("Jyutping guide")
        shows("Tones")
        shows("Tone 1")
        shows("high level · si1 詩 poem")
        shows("Tone 6").performScrollTo()
        shows("low level · si6 事 matter")
        shows("Initials").performScrollTo()
        shows("like English y: jan4 人")
        shows("Finals").performScrollTo()
        shows("m ng").performScrollTo()
        shows("whole syllables on their own: m4 唔, ng5 五")
    }
}
