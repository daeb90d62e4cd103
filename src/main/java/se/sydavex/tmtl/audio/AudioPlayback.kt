/*
 * Plays app audio through at most one MediaPlayer per instance, either downloading a URL into a
 * temporary file or reusing a per-user cached copy of a guided recording when it carries a hash
 * and size. Each public play call first calls stop, which advances a generation counter, and
 * remembers that value; playFileInternal then runs on the main thread and drops the request if the
 * counter has moved, the instance was released, or a microphone capture is active. A companion
 * registry of live instances lets beginCapture stop every player before recording, and endCapture
 * lifts the block.
 */
package se.sydavex.tmtl.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.network.TmtlApi
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

class AudioPlayback(
    private val context: Context,
    private val api: TmtlApi,
    private val cache: GuidedStudyCache = GuidedStudyCache(context),
) {
    private var player: MediaPlayer? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null
    /**
     * Advanced by every stop; a request captures it before its suspending download and is dropped
     * if another stop ran meanwhile, e.g. request A captures 1, request B's stop makes it 2, so A
     * is skipped when its download ends.
     */
    private var generation = 0
    private var released = false

    init {
        // Registered so beginCapture can stop it; the weak-keyed set lets instances that are never
        // released drop out once unreachable.
        synchronized(activeInstances) { activeInstances.add(this) }
    }

    suspend fun play(
        url: String,
        onCompleted: () -> Unit = {},
        onProgress: ((Float) -> Unit)? = null,
    ) {
        stop()
        // Read after stop so this request holds the newest generation.
        val requestedGeneration = generation
        val file = File.createTempFile("tmtl-playback-", ".m4a", context.cacheDir)
        try {
            api.downloadAudio(url, file)
        } catch (e: Throwable) {
            // On a failed download the temporary file is removed and the error is rethrown, so
            // onCompleted is not called.
            file.delete()
            throw e
        }
        playFileInternal(file, deleteWhenDone = true, onCompleted, onProgress, requestedGeneration)
    }

    suspend fun play(
        recording: GuidedRecording,
        onCompleted: () -> Unit = {},
        onProgress: ((Float) -> Unit)? = null,
    ) {
        stop()
        val requestedGeneration = generation
        val userId = cache.activeUserId()
        // A lookup needs a user, a hash and a size; lacking any of them, the recording is always
        // downloaded.
        val cached = if (userId != null && recording.sha256 != null && recording.byteSize != null) {
            cache.findAudio(userId, recording.id, recording.revision, recording.sha256)
        } else {
            null
        }
        if (cached != null) {
            playFileInternal(cached, deleteWhenDone = false, onCompleted, onProgress, requestedGeneration)
            return
        }
        val temporary = File.createTempFile("tmtl-playback-", ".m4a", context.cacheDir)
        try {
            api.downloadAudio(recording.audioUrl, temporary)
        } catch (e: Throwable) {
            temporary.delete()
            throw e
        }
        val cachedEntry = if (userId != null && recording.sha256 != null && recording.byteSize != null) {
            cache.cacheAudio(
                userId = userId,
                objectId = recording.id,
                revision = recording.revision,
                expectedSha256 = recording.sha256,
                expectedSize = recording.byteSize,
                source = temporary,
            )
        } else {
            null
        }
        // When the cache accepts the download, the temporary copy is deleted and the cached copy
        // plays and is kept; otherwise the temporary file plays and is deleted when playback ends
        // or fails.
        if (cachedEntry != null) {
            temporary.delete()
            playFileInternal(
                file = File(cachedEntry.path),
                deleteWhenDone = false,
                onCompleted = onCompleted,
                onProgress = onProgress,
                requestedGeneration = requestedGeneration,
            )
        } else {
            playFileInternal(temporary, deleteWhenDone = true, onCompleted, onProgress, requestedGeneration)
        }
    }

    suspend fun playFile(file: File, onCompleted: () -> Unit = {}) {
        // A missing file returns without calling onCompleted and without stopping current
        // playback.
        if (!file.exists()) return
        stop()
        playFileInternal(file, deleteWhenDone = false, onCompleted, null, generation)
    }

    private suspend fun playFileInternal(
        file: File,
        deleteWhenDone: Boolean,
        onCompleted: () -> Unit,
        onProgress: ((Float) -> Unit)?,
        requestedGeneration: Int,
    ) {
        // Setup and listeners run on the main looper, the same one the progress handler posts to.
        withContext(Dispatchers.Main) {
            // Skip playback when released, superseded by a newer request, or while the microphone is being captured.
            val blocked = released || generation != requestedGeneration || synchronized(activeInstances) { captureOwners.isNotEmpty() }
            if (blocked) {
                // A blocked request still removes its temporary file and reports completion.
                if (deleteWhenDone) file.delete()
                onCompleted()
                return@withContext
            }
            // This stop also advances the generation, so any other request still downloading is
            // dropped when it arrives here.
            stop()
            val instance = MediaPlayer()
            try {
                instance.apply {
                    setDataSource(file.absolutePath)
                    setOnCompletionListener {
                        progressRunnable?.let { progressHandler.removeCallbacks(it) }
                        progressRunnable = null
                        onProgress?.invoke(1f)
                        release()
                        player = null
                        if (deleteWhenDone) file.delete()
                        onCompleted()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    setOnErrorListener { _, _, _ ->
                        progressRunnable?.let { progressHandler.removeCallbacks(it) }
                        progressRunnable = null
                        release()
                        player = null
                        if (deleteWhenDone) file.delete()
                        onCompleted()
                        true
                    }
                    // prepare is synchronous, so a long file blocks the main thread until it is
                    // ready.
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                // A file the player cannot read fails here; the caller gets the error instead of onCompleted.
                instance.release()
                if (deleteWhenDone) file.delete()
                throw e
            }
            player = instance
            onProgress?.let { callback ->
                val updater = object : Runnable {
                    override fun run() {
                        val current = player ?: return
                        // While the duration is still unknown the runnable returns without
                        // reposting, which ends the progress loop; otherwise 4500 ms of 9000 ms
                        // reports 0.5.
                        val duration = current.duration.takeIf { it > 0 } ?: return
                        callback((current.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
                        // Reposts every 90 ms while playing; once playback pauses or ends the loop
                        // stops on its own.
                        if (current.isPlaying) progressHandler.postDelayed(this, 90)
                    }
                }
                progressRunnable = updater
                progressHandler.post(updater)
            }
        }
    }

    /**
     * Works with no player as well; it still advances the generation, cancelling pending requests.
     */
    fun stop() {
        generation++
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        progressRunnable = null
        player?.stop()
        player?.release()
        player = null
    }

    fun release() {
        // Stays true, so every later play on this instance reports completion without sounding.
        released = true
        stop()
        synchronized(activeInstances) { activeInstances.remove(this) }
    }

    companion object {
        /**
         * Its monitor also guards captureOwners, which is read and changed only inside
         * synchronized(activeInstances).
         */
        private val activeInstances = Collections.newSetFromMap(WeakHashMap<AudioPlayback, Boolean>())
        private val captureOwners = mutableSetOf<Any>()

        fun beginCapture(owner: Any) {
            val players = synchronized(activeInstances) {
                // Only one owner at a time: a different owner fails with IllegalStateException,
                // while the same owner may call again.
                check(captureOwners.isEmpty() || owner in captureOwners) {
                    "Another microphone check is active. Cancel it before recording here."
                }
                captureOwners.add(owner)
                activeInstances.toList()
            }
            // Players are stopped from a snapshot outside the lock, on the caller's thread.
            players.forEach { it.stop() }
        }

        fun endCapture(owner: Any) {
            synchronized(activeInstances) { captureOwners.remove(owner) }
        }
    }
}
