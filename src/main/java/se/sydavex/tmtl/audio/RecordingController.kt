package se.sydavex.tmtl.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Records one microphone take at a time as 16-bit mono PCM and saves it as a WAV file that carries
 * its capture metadata.
 *
 * An attempt runs in three steps: prepare() claims the microphone and records the silent
 * calibration, start() begins keeping samples, and stop() saves them. The windows are those of
 * [CaptureAttemptGate] (15 s to prepare, 30 s ready, 60 s recording); the sample count caps the
 * recording at [PcmAudio.MAX_SECONDS] as well, so a source that delivers faster than real time
 * still stops at 60 seconds of audio.
 */
class RecordingController(context: Context) {
    private val appContext = context.applicationContext

    /** One microphone check and take; the reader thread fills it, the main thread reads it after join. */
    internal class Attempt(
        val gate: CaptureAttemptGate,
        val record: AudioRecord,
        val bufferSize: Int,
        val config: RecordingQualityConfig?,
        val syllables: Int,
        calibrationSize: Int,
    ) {
        val calibration = FloatArray(calibrationSize)
        @Volatile var calibrated = 0
        val samples = FloatArray(PcmAudio.MAX_SECONDS * SAMPLE_RATE)
        @Volatile var recorded = 0
        @Volatile var closed = false
        @Volatile var readError: String? = null
        // Completed by the reader once the calibration is full, or with the read error.
        val calibrationDone = CompletableDeferred<Unit>()
        var evidence: AcousticEvidence? = null
        var reader: Thread? = null
    }

    private var current: Attempt? = null
    private var released = false

    var qualityCheckAvailable = false
        private set
    var errorMessage: String? = null
        private set
    @Volatile var inputLevel = 0f
        private set
    var limitReached = false
        private set

    /** The microphone check: claims the microphone, opens it and records the calibration silence. */
    suspend fun prepare(config: RecordingQualityConfig?, syllables: Int) {
        check(!released) { "Microphone is no longer available here." }
        discard()
        // Throws while another recorder holds the microphone, and stops every player otherwise.
        AudioPlayback.beginCapture(this)
        errorMessage = null
        limitReached = false
        qualityCheckAvailable = false
        val gate = CaptureAttemptGate()
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(bufferSize > 0) { "Microphone could not be opened. Try again." }
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2)
        }.getOrElse {
            AudioPlayback.endCapture(this)
            throw IllegalStateException("Microphone access failed. Check permission and try again.", it)
        }
        // Without config there is nothing to calibrate against; one read still proves the microphone delivers audio.
        val calibrationSize = config?.let { (it.get("calibration_seconds") * SAMPLE_RATE).roundToInt() } ?: 0
        val attempt = Attempt(gate, record, bufferSize, config, syllables, calibrationSize)
        current = attempt
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            discard()
            throw IllegalStateException("Microphone access failed. Check permission and try again.")
        }
        record.startRecording()
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            discard()
            throw IllegalStateException("Microphone could not start. Try again.")
        }
        openReaderAfterPrepare(attempt)
        attempt.calibrationDone.await()
        if (config != null) {
            val calibration = attempt.calibration
            attempt.evidence = withContext(Dispatchers.Default) { RecordingQuality.acousticEvidence(calibration, SAMPLE_RATE, config) }
        }
        qualityCheckAvailable = config != null && attempt.evidence?.invalid == false
        check(gate.markReady()) { gate.expiry?.message ?: CaptureAttemptGate.Expiry.PREPARATION.message }
    }

    /** Starts the reader thread that feeds the calibration, the level and the take. */
    internal fun openReader(attempt: Attempt) {
        attempt.reader = thread(name = "tmtl-recording", isDaemon = true) {
            val buffer = ShortArray(attempt.bufferSize)
            while (!attempt.closed) {
                val count = attempt.record.read(buffer, 0, buffer.size)
                if (count < 0) {
                    attempt.readError = "Microphone stopped delivering audio. Try again."
                    attempt.calibrationDone.completeExceptionally(IllegalStateException(attempt.readError))
                    break
                }
                if (count == 0 || attempt.closed) continue
                val chunk = PcmAudio.normalize(buffer, count)
                inputLevel = PcmAudio.rms(chunk)
                when (attempt.gate.phase) {
                    CaptureAttemptGate.Phase.PREPARING -> {
                        // Counted in samples, not wall time, so a source faster than real time still gives the configured length.
                        val taken = minOf(count, attempt.calibration.size - attempt.calibrated)
                        chunk.copyInto(attempt.calibration, attempt.calibrated, 0, taken)
                        attempt.calibrated += taken
                        if (attempt.calibrated >= attempt.calibration.size) attempt.calibrationDone.complete(Unit)
                    }
                    CaptureAttemptGate.Phase.RECORDING -> {
                        val taken = minOf(count, attempt.samples.size - attempt.recorded)
                        chunk.copyInto(attempt.samples, attempt.recorded, 0, taken)
                        attempt.recorded += taken
                        if (attempt.recorded >= attempt.samples.size) attempt.gate.reachRecordingLimit()
                    }
                    else -> Unit
                }
            }
        }
    }

    fun start() {
        val attempt = checkNotNull(current) { "Check the microphone before recording." }
        check(attempt.gate.start()) { attempt.gate.expiry?.message ?: CaptureAttemptGate.Expiry.IDLE.message }
    }

    /** Ends the take and saves it; null when no audio was recorded. */
    fun stop(): File? {
        val attempt = current ?: return null
        close(attempt)
        val samples = attempt.samples.copyOf(attempt.recorded)
        if (samples.isEmpty()) return null
        val quality = RecordingQuality.assess(samples, SAMPLE_RATE, attempt.config, attempt.evidence, attempt.syllables)
        val recording = PcmRecording(samples, CaptureMetadata(SAMPLE_RATE, deviceCategory(), "Android ${Build.VERSION.RELEASE}", TRACK_SETTINGS, quality))
        val file = CapturedPlaybackFile(File.createTempFile("tmtl-recording-", ".wav", appContext.cacheDir).path, recording.metadata)
        runCatching { file.outputStream().buffered().use { PcmAudio.writeWav(it, recording.samples, SAMPLE_RATE) } }
            .onFailure {
                file.delete()
                throw IllegalStateException("Recording could not be saved. Try again.", it)
            }
        return file
    }

    /** Drops the current attempt, if any; safe in every state and more than once. */
    fun discard() {
        current?.let { close(it) }
        AudioPlayback.endCapture(this)
        errorMessage = null
        limitReached = false
        inputLevel = 0f
    }

    fun release() {
        released = true
        discard()
    }

    /** Called about every 90 ms on the main thread: turns expiry, the limit and read errors into state. */
    fun refreshCaptureState() {
        val attempt = current ?: return
        attempt.gate.poll()
        attempt.gate.expiry?.let { errorMessage = it.message }
        attempt.readError?.let { errorMessage = it }
        if (attempt.gate.phase == CaptureAttemptGate.Phase.LIMIT_REACHED) limitReached = true
    }

    private fun close(attempt: Attempt) {
        attempt.closed = true
        attempt.gate.close()
        attempt.calibrationDone.cancel()
        // stop() ends a blocking read, so the reader sees closed and leaves before the release.
        runCatching { attempt.record.stop() }
        attempt.reader?.join(1_000)
        attempt.record.release()
        if (current === attempt) current = null
        AudioPlayback.endCapture(this)
        inputLevel = 0f
    }

    private fun deviceCategory() =
        if (appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    companion object {
        private const val SAMPLE_RATE = 16_000
        private val TRACK_SETTINGS = mapOf(
            "sampleRate" to SAMPLE_RATE,
            "channelCount" to 1,
            "sampleSize" to 16,
            "audioSource" to "voice_recognition",
        )

        fun metadataFor(file: File): CaptureMetadata? = (file as? CapturedPlaybackFile)?.captureMetadata
    }
}
