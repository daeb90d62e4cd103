/*
 * Holds a recording's quality outcome and flattens it into a snake_case map tagged with contract
 * version 1.
 */
package se.sydavex.tmtl.audio

data class RecordingQualityReport(
    val revision: String?,
    val status: String,
    val flags: List<String>,
    val uncertainty: List<String>,
    val metrics: Map<String, Double> = emptyMap(),
) {
    /**
     * A null revision is kept as a null map value.
     */
    fun asMap(): Map<String, Any?> =
        mapOf(
            "contract_version" to 1,
            "config_revision" to revision,
            "status" to status,
            "quality_flags" to flags,
            "uncertainty" to uncertainty,
            "metrics" to metrics,
        )
}
