package se.sydavex.tmtl

// Runs one captured guided-state mutation.
internal class LaunchGuidedMutationJob(
    private val block: suspend () -> Unit,
) {
    /**
     * Suspends until the captured block finishes, and rethrows anything it throws.
     */
    suspend fun run() {
        block()
    }
}
