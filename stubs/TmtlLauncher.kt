// The host's part of running the app here (not a test of it): starts the stand-in server and the
// device stand-ins, opens MainActivity as the launcher would, and shows what the screen draws.
// mvn -B test -Dtest=TmtlLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dtmtl.signIn=true]
package se.sydavex.tmtl.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import se.sydavex.tmtl.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmtlLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startHost() {
        StandInServer.start()
        DeviceStandIns.install()
    }

    @After
    fun stopHost() = StandInServer.stop()

    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            show(scenario, "1-start")
            if (System.getProperty("tmtl.signIn").toBoolean()) {
                val learner = StandInServer.store.user("learner@tmtl.example")
                compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput(learner.email)
                compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput(learner.password)
                compose.onNode(hasClickAction() and hasText("Sign in")).performClick()
                compose.waitUntil(TIMEOUT_MS) { "I have an invitation" !in texts() && texts().isNotEmpty() }
                show(scenario, "2-signed-in")
            }
        }
    }

    /** Every text on the screen, labels and field contents included, in drawing order. */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text?.takeIf { it.isNotEmpty() })
        }

    /** True while a spinner turns: the app is still loading. */
    private fun loading() = compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate), useUnmergedTree = true,
    ).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the screen shows text and has done loading, then saves its picture under target/launcher/ and prints its texts. */
    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitUntil(TIMEOUT_MS) { texts().isNotEmpty() && !loading() }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/launcher/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen $name: ${file.absolutePath}")
        }
        texts().forEach { println("  $it") }
    }

    private companion object {
        const val TIMEOUT_MS = 20_000L
    }
}
