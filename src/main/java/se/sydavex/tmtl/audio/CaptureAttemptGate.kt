/*
 * Tracks one microphone check through preparing, ready and recording phases, each with its own
 * deadline on a monotonic nanosecond clock. markReady and start advance only from the expected
 * previous phase, and each first calls poll, which closes an expired preparing or ready phase with
 * an expiry reason and turns an expired recording into LIMIT_REACHED. All state changes are
 * synchronized, and close never overwrites LIMIT_REACHED.
 */
package se.sydavex.tmtl.audio

class CaptureAttemptGate(
    private val now: () -> Long = { System.nanoTime() },
) {
    enum class Phase { PREPARING, READY, RECORDING, LIMIT_REACHED, CLOSED }
    enum class Expiry(val message: String) {
        PREPARATION("Microphone check took too long. Check the microphone and try again."),
        IDLE("Microphone check expired. Check the microphone again."),
    }

    @Volatile var phase: Phase = Phase.PREPARING
        private set
    @Volatile var expiry: Expiry? = null
        private set
    val isOpen: Boolean get() = phase == Phase.PREPARING || phase == Phase.READY || phase == Phase.RECORDING
    // The preparation window starts at construction.
    private var deadline = now() + PREPARATION_TIMEOUT_NANOS

    @Synchronized
    fun markReady(): Boolean {
        poll()
        if (phase != Phase.PREPARING) return false
        phase = Phase.READY
        deadline = now() + READY_TIMEOUT_NANOS
        return true
    }

    @Synchronized
    fun start(): Boolean {
        poll()
        if (phase != Phase.READY) return false
        phase = Phase.RECORDING
        deadline = now() + RECORDING_TIMEOUT_NANOS
        return true
    }

    @Synchronized
    fun poll() {
        // Subtracting before comparing keeps the test correct if nanoTime values wrap; a deadline
        // 15 s ahead gives a negative difference until it passes.
        if (now() - deadline < 0) return
        when (phase) {
            Phase.PREPARING -> {
                expiry = Expiry.PREPARATION
                phase = Phase.CLOSED
            }
            Phase.READY -> {
                expiry = Expiry.IDLE
                phase = Phase.CLOSED
            }
            Phase.RECORDING -> phase = Phase.LIMIT_REACHED
            else -> Unit
        }
    }

    @Synchronized
    fun reachRecordingLimit() {
        if (phase == Phase.RECORDING) phase = Phase.LIMIT_REACHED
    }

    @Synchronized
    fun close() {
        // Keeps LIMIT_REACHED, so isOpen is false either way but the phase still shows the limit
        // was hit.
        if (phase != Phase.LIMIT_REACHED) phase = Phase.CLOSED
    }

    companion object {
        const val PREPARATION_TIMEOUT_NANOS = 15_000_000_000L
        const val READY_TIMEOUT_NANOS = 30_000_000_000L
        const val RECORDING_TIMEOUT_NANOS = 60_000_000_000L
    }
}
