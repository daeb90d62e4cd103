/*
 * Tests the update dialog against three manifest offers: an optional newer build, one this build
 * no longer meets, and one whose file hash is wrong. Each test class sets its offer through an
 * OfferedUpdate rule at order -2, so the offer is in place before AppTest's own rules run. Results
 * are read from Robolectric's shadow of the application, through the next started activity, and
 * from the downloaded file in the cache's updates folder.
 */
package se.sydavex.tmtl

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import se.sydavex.tmtl.stubs.StandInServer
import java.io.File

/** Offers [offer] from the update manifest before the app starts (outside AppTest's rules), and the installed build after. */
class OfferedUpdate(private val offer: StandInServer.UpdateOffer) : ExternalResource() {
    override fun before() { StandInServer.update = offer }
    /**
     * Puts back an offer equal to the installed build (0.17.0, code 118), so later tests see no
     * update.
     */
    override fun after() { StandInServer.update = StandInServer.UpdateOffer(118, "0.17.0", 118) }
}

private val application get() = ApplicationProvider.getApplicationContext<Application>()

private fun allowInstalls(allowed: Boolean) = shadowOf(application.packageManager).setCanRequestPackageInstalls(allowed)

class OptionalUpdateTest : AppTest() {
    // A minimum supported version of 118 is not above this build's code 118, so the update is
    // optional and Later is shown.
    @get:Rule(order = -2) val offer = OfferedUpdate(StandInServer.UpdateOffer(119, "0.18.0", 118))

    @Test
    fun installHandsTheVerifiedFileToTheInstaller() {
        shows("Version 0.18.0")
        allowInstalls(true)
        tap("Install")
        shows("The Android installer is opening.")
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(StandInServer.update.apk.size.toLong(), File(application.cacheDir, "updates/tmtl-119.apk").length())
    }

    @Test
    fun laterHidesTheUpdate() {
        shows("Version 0.18.0")
        tap("Later")
        gone("Update available")
    }
}

class MandatoryUpdateTest : AppTest() {
    /**
     * A minimum of 119 is above this build's code 118, which makes the update mandatory, so no
     * Later button may appear.
     */
    @get:Rule(order = -2) val offer = OfferedUpdate(StandInServer.UpdateOffer(119, "0.18.0", 119))

    @Test
    fun mandatoryUpdateAsksForTheInstallPermission() {
        shows("Version 0.18.0")
        compose.onAllNodes(hasText("Later")).assertCountEquals(0)
        allowInstalls(false)
        tap("Install")
        shows("Allow TMTL to install updates, then tap Install again.")
        tap("Open settings")
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:se.sydavex.tmtl", started.dataString)
    }
}

class DamagedUpdateTest : AppTest() {
    /**
     * With hashMatches = false the served file differs from the manifest's hash, so verification
     * must fail and no file may be left in the cache.
     */
    @get:Rule(order = -2) val offer = OfferedUpdate(StandInServer.UpdateOffer(119, "0.18.0", 118, hashMatches = false))

    @Test
    fun fileWhoseHashDiffersFails() {
        allowInstalls(true)
        tap("Install")
        shows("The update could not be downloaded or verified.")
        assertNull(shadowOf(application).nextStartedActivity)
        assertFalse(File(application.cacheDir, "updates/tmtl-119.apk").exists())
        tap("OK")
        gone("The update could not be downloaded or verified.")
    }
}
