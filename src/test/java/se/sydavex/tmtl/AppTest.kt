package se.sydavex.tmtl

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.stubs.DeviceStandIns
import se.sydavex.tmtl.stubs.StandInServer
import se.sydavex.tmtl.stubs.StandInStore

/**
 * Starts the app the way a user does: the stand-in server and the device stand-ins first, then
 * MainActivity. With an [account], that user's token is stored first, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val account: String? = null) {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            DeviceStandIns.install()
            account?.let { email ->
                val token = "signed-in-${store.user(email).id}"
                store.tokens[token] = store.user(email).id
                SecureTokenStore(ApplicationProvider.getApplicationContext()).put(token)
            }
        }

        override fun after() = StandInServer.stop()
    }).around(compose)

    val store: StandInStore get() = StandInServer.store

    /** Waits until [text] shows (a part of a longer text with [substring]) and returns its node. */
    fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT_MS) {
            compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Waits until [condition] holds, letting the app's main thread run in between. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MS) { compose.waitForIdle(); condition() }

    fun click(text: String, substring: Boolean = false) {
        compose.waitUntil(TIMEOUT_MS) {
            compose.onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasText(text, substring) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        shows(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    companion object {
        const val TIMEOUT_MS = 20_000L
    }
}
