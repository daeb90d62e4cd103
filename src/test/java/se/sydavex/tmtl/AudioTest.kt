package se.sydavex.tmtl

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import se.sydavex.tmtl.stubs.StandInAudio
import se.sydavex.tmtl.stubs.StandInServer

/**
 * Listens to the device's speaker from now on: the files it is given to play, in order, each with
 * where it lay. Each plays for as long as its samples last, as with the device stand-ins.
 */
internal fun listenToTheSpeaker(): List<Pair<String, ByteArray>> {
    val played = mutableListOf<Pair<String, ByteArray>>()
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val bytes = File(path).readBytes()
        played += path to bytes
        ShadowMediaPlayer.MediaInfo(StandInAudio.readWav(bytes)?.durationMs ?: 1000, 0)
    }
    return played
}

/** Waits until the speaker has been given [count] files; the app hands them over on the main thread. */
internal fun AppTest.heard(played: List<Pair<String, ByteArray>>, count: Int) = compose.waitUntil(AppTest.TIMEOUT_MS) {
    compose.waitForIdle()
    played.size >= count
}

/** Job 11: a card's reference audio, and guided audio played again from the offline cache. */
class AudioTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun cardReferenceAudioPlays() {
        val played = listenToTheSpeaker()
        openCard("hello")
        tap("Play audio")
        heard(played, 1)
        val reference = store.adminRecordings.single { it.cardId == 1L }
        assertArrayEquals(store.fileAt(reference.url)!!.bytes, played.single().second)
    }

    @Test
    fun audioThePlayerCannotReadLeavesNoFileBehind() {
        val reference = store.adminRecordings.single { it.cardId == 1L }
        store.addFile(reference.url.removePrefix(store.url("")), "audio/wav", "not a sound".toByteArray())
        var tried = false
        // The device cannot decode the damaged file, so the player refuses it.
        ShadowMediaPlayer.setMediaInfoProvider { tried = true; null }
        openCard("hello")
        tap("Play audio")
        waitFor { tried }
        shows("Play audio")
        val cache = ApplicationProvider.getApplicationContext<Context>().cacheDir
        assertEquals(emptyList<String>(), cache.list()!!.filter { it.startsWith("tmtl-playback-") })
    }

    @Test
    fun guidedAudioPlaysAgainFromTheCacheWhenTheServerIsGone() {
        val played = listenToTheSpeaker()
        openCafe()
        tap("Start")
        shows("What is this conversation about?")
        val staffAsks = store.fileAt(store.url("guided/ordering-at-a-cafe/s-what-drink-v1.wav"))!!.bytes
        tap("Message 1")
        heard(played, 1)
        assertArrayEquals(staffAsks, played[0].second)
        tap("Stop")
        StandInServer.stop()
        tap("Message 1")
        heard(played, 2)
        assertArrayEquals(staffAsks, played[1].second)
        assertTrue(played[1].first, played[1].first.contains("tmtl-guided-audio"))
        shows("Stop")
    }
}
