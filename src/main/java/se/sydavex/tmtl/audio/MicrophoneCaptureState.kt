/*
 * Drives one microphone capture attempt through preparing, ready and recording, and keeps the
 * status in Compose state that the meter reads. rememberMicrophoneCapture creates one state per
 * controller, polls refresh every 90 ms while composed, cancels on lifecycle stop, and disposes
 * the state when it leaves composition. The first advance launches controller preparation in the
 * given scope, and a second advance starts recording. stop then hands the file to onStopped, or
 * deletes it when a rejected capture must be discarded. Errors from any step go through fail,
 * which cancels and leaves a message, and a generation token shared by advance and cancel stops
 * stale preparation results from changing state.
 */
package se.sydavex.tmtl.audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Compose-observable wrapper around a [RecordingController].
 *
 * A generation counter lets late preparation work notice that it has been cancelled or
 * superseded by a newer attempt.
 */
class MicrophoneCaptureState(
    private val controller: RecordingController,
    private val scope: CoroutineScope,
    private val qualityConfig: suspend () -> RecordingQualityConfig?,
    private val syllables: () -> Int,
    private val rejectPoorCapture: Boolean,
    private val onStopped: (File) -> Unit,
) {
    /**
     * True only after preparation succeeded for the current generation, and until recording starts
     * or the attempt ends.
     */
    var ready by mutableStateOf(false)
        private set
    var recording by mutableStateOf(false)
        private set
    var preparing by mutableStateOf(false)
        private set
    /**
     * Written by refresh on each poll and reset to 0 by cancel.
     */
    var level by mutableFloatStateOf(0f)
    /**
     * Cleared when an attempt starts, but cancel leaves it alone, so fail can show its text after
     * resetting everything else.
     */
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Bumped by each new preparation and by every cancel. A preparation job compares its token
     * with it before it touches any state.
     */
    private var generation = 0
    private var disposed = false
    /**
     * An absolute System.nanoTime value, so refresh compares by subtraction rather than by a
     * direct less-than.
     */
    private var preparationDeadline = 0L
    private var prepareJob: Job? = null

    /** Moves from idle to preparing, or from ready to recording, from one tap path. */
    fun advance() {
        // Taps while preparing or recording are ignored, so a second tap cannot start a parallel
        // preparation or restart capture.
        if (disposed || preparing || recording) return
        if (ready) {
            runCatching { controller.start() }
                .onSuccess {
                    ready = false
                    recording = true
                    message = null
                }
                .onFailure { fail(it.message ?: "Microphone could not start. Try again.") }
            return
        }

        preparing = true
        message = null
        // Preparation expires after 15 seconds.
        preparationDeadline = System.nanoTime() + CaptureAttemptGate.PREPARATION_TIMEOUT_NANOS
        // The captured token names this attempt. Any later cancel or advance makes generation
        // differ, for example token 3 against generation 4, and the job then leaves state alone.
        val token = ++generation
        prepareJob = scope.launch {
            // A failed quality configuration lookup falls back to a null config.
            val config = runCatching { qualityConfig() }.getOrNull()
            // Checked again after the suspending config lookup, because cancel or dispose may have
            // run in the meantime.
            if (disposed || generation != token) return@launch
            runCatching { controller.prepare(config, syllables()) }
                .onSuccess {
                    if (!disposed && generation == token) {
                        ready = true
                        // Ready still becomes true without a quality check; the message only
                        // warns.
                        if (!controller.qualityCheckAvailable) {
                            message = "Recording quality could not be checked reliably. You can play your recording or try again. No pitch or pronunciation judgement is available."
                        }
                    }
                }
                .onFailure {
                    if (!disposed && generation == token) {
                        fail(it.message ?: "Microphone access failed. Check permission and try again.")
                    }
                }
            // Only the current attempt clears preparing. After a cancel the flag is already false,
            // and a newer attempt's flag must stay set.
            if (generation == token) preparing = false
        }
    }

    /** Stops recording and hands the captured file on, unless a poor capture is rejected. */
    fun stop() {
        if (disposed) return
        runCatching { controller.stop() }
            .onSuccess { file ->
                recording = false
                ready = false
                if (file != null) {
                    // When metadataFor gives no metadata, quality is null, so the status is never
                    // "rejected" and the file goes to onStopped.
                    val quality = RecordingController.metadataFor(file)?.quality
                    // The second argument is true when the file will be kept: rejection is off, or
                    // the status is not "rejected".
                    message = RecordingQuality.guidance(
                        quality,
                        !rejectPoorCapture || quality?.status != "rejected",
                    )
                    // A rejected file is deleted and onStopped is not called, so the guidance
                    // message is the only result.
                    if (rejectPoorCapture && quality?.status == "rejected") {
                        file.delete()
                    } else {
                        onStopped(file)
                    }
                } else {
                    fail(controller.errorMessage ?: "No audio captured. Check your microphone and try again.")
                }
            }
            .onFailure { fail(it.message ?: "Recording could not be saved. Try again.") }
    }

    /**
     * Bumps generation first so that a still-running preparation ignores its result, then discards
     * controller work and resets every flag. Used by the Cancel button, lifecycle stop, fail and
     * dispose.
     */
    fun cancel() {
        generation++
        prepareJob?.cancel()
        controller.discard()
        ready = false
        recording = false
        preparing = false
        level = 0f
    }

    internal fun refresh() {
        // Preparation past its deadline fails even while its job is still running, and fail's
        // generation bump drops the job's late result.
        if (preparing && System.nanoTime() - preparationDeadline >= 0L) {
            fail(CaptureAttemptGate.Expiry.PREPARATION.message)
            return
        }
        controller.refreshCaptureState()
        // The raw level is scaled by 4 and clamped, so 0.1 shows as 0.4 and anything from 0.25 up
        // fills the bar.
        level = (controller.inputLevel * 4f).coerceIn(0f, 1f)
        // Controller errors and the recording limit only count during an active attempt, so an
        // idle poll keeps the last message.
        if (preparing || ready || recording) {
            controller.errorMessage?.let { fail(it) }
            // Stop once the controller reports that its recording limit is reached.
            if (recording && controller.limitReached) stop()
        }
    }

    /**
     * Cancelling first means a failure always ends the attempt and discards controller work before
     * the text is shown.
     */
    fun fail(error: String) {
        cancel()
        message = error
    }

    /**
     * Once disposed is set, advance and stop return early and any pending preparation result is
     * dropped.
     */
    fun dispose() {
        disposed = true
        cancel()
    }
}

@Composable
fun rememberMicrophoneCapture(
    controller: RecordingController,
    configProvider: suspend () -> RecordingQualityConfig? = { null },
    syllables: Int = 1,
    rejectPoorCapture: Boolean = false,
    onStopped: (File) -> Unit,
): MicrophoneCaptureState {
    val coroutineScope = rememberCoroutineScope()
    // Reading these through rememberUpdatedState lets the lambdas passed below always see the
    // newest arguments without recreating the state; only a new controller does that, so later
    // rejectPoorCapture changes are ignored.
    val latestOnStopped by rememberUpdatedState(onStopped)
    val latestConfig by rememberUpdatedState(configProvider)
    val latestSyllables by rememberUpdatedState(syllables)
    // Only a new controller builds a new state, and the effect keyed on the old state disposes it.
    val state = remember(controller) {
        MicrophoneCaptureState(
            controller = controller,
            scope = coroutineScope,
            qualityConfig = { latestConfig() },
            syllables = { latestSyllables },
            rejectPoorCapture = rejectPoorCapture,
            onStopped = { latestOnStopped(it) },
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // ON_STOP cancels any attempt in progress. Keying on the lifecycle moves the observer when the
    // lifecycle owner changes.
    DisposableEffect(state, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) state.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    DisposableEffect(state) {
        onDispose { state.dispose() }
    }
    // Polls the capture state for level and status updates while composed.
    LaunchedEffect(state) {
        // The loop ends only when the effect's coroutine is cancelled, which happens when the
        // state changes or leaves composition.
        while (true) {
            state.refresh()
            delay(90)
        }
    }
    return state
}

@Composable
fun MicrophoneInputMeter(
    state: MicrophoneCaptureState,
    contentColor: Color = LocalContentColor.current,
) {
    // Nothing is drawn while idle with no message to show.
    if (!state.ready && !state.recording && !state.preparing && state.message == null) return
    Column {
        if (state.ready || state.recording) {
            Text(
                text = if (state.ready) {
                    "Microphone ready. Start recording, then say your answer."
                } else {
                    "Recording… stop when finished (up to 60 seconds)."
                },
                color = contentColor,
            )
            LinearProgressIndicator(progress = { state.level })
        }
        if (state.preparing) {
            Text(
                text = "Stay silent while the microphone is checked…",
                color = contentColor,
            )
        }
        if (state.ready || state.preparing) {
            Text(
                text = "Use headphones or lower the speaker volume. Stay " +
                    "silent during the microphone check, then say your " +
                    "answer after starting.",
                color = contentColor,
            )
        }
        state.message?.let { Text(text = it, color = contentColor) }
        // Cancel is offered during any active attempt, and it keeps the current message.
        if (state.ready || state.recording || state.preparing) {
            TextButton(onClick = state::cancel) {
                Text(text = "Cancel", color = contentColor)
            }
        }
    }
}
