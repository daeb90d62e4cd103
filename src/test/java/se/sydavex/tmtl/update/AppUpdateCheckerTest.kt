/*
 * Checks what AppUpdateChecker.check returns for the offer set on StandInServer. For a newer build
 * it returns an AppUpdate with the APK's download address, SHA-256 and size; otherwise it returns
 * null. Whether an update is mandatory is computed in this class, not by the checker.
 */
package se.sydavex.tmtl.update

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.BuildConfig
import se.sydavex.tmtl.stubs.StandInAudio
import se.sydavex.tmtl.stubs.StandInServer

/** Which build the update manifest offers to this one (0.17.0, version code 118). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    private lateinit var checker: AppUpdateChecker

    @Before
    fun setUp() {
        // After the start, which makes this JVM trust the stand-in's certificate.
        StandInServer.start()
        checker = AppUpdateChecker(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        // Restores the offer of the installed build so that no later test sees an update.
        StandInServer.update = StandInServer.UpdateOffer(118, "0.17.0", 118)
        StandInServer.stop()
    }

    @Test
    fun newerBuildIsOffered() = runBlocking {
        val offer = StandInServer.UpdateOffer(119, "0.18.0", minSupportedVersion = 118)
        StandInServer.update = offer
        val update = checker.check()
        assertEquals(
            AppUpdate(119, "0.18.0", 118, "https://tmtl.example/downloads/android/tmtl-0.18.0.apk", StandInAudio.sha256(offer.apk),
                offer.apk.size.toLong(), offer.notes),
            update,
        )
        // A minimum of 118 is not above this build's code, so the update stays optional.
        assertFalse(mandatory(update!!))
    }

    @Test
    fun buildThatNoLongerSupportsThisOneIsMandatory() = runBlocking {
        StandInServer.update = StandInServer.UpdateOffer(119, "0.18.0", minSupportedVersion = 119)
        assertTrue(mandatory(checker.check()!!))
    }

    @Test
    fun theInstalledBuildIsNotOffered() = runBlocking {
        // No offer is set here, so the server's current offer must not count as an update.
        assertNull(checker.check())
    }

    /** As the update dialog decides it (TmtlAppContent). */
    private fun mandatory(update: AppUpdate) = update.minSupportedVersion > BuildConfig.VERSION_CODE
}
