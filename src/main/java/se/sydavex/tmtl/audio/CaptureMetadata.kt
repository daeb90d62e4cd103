/*
 * Describes one recording as a map. Contract version 1, mono float32 PCM and the native Android
 * marker are fixed values, while the rate, device, system and track settings come from the fields.
 */
package se.sydavex.tmtl.audio

data class CaptureMetadata(
    val sampleRateHz: Int,
    val deviceCategory: String,
    val operatingSystem: String,
    val trackSettings: Map<String, Any?>,
    val quality: RecordingQualityReport? = null,
) {
    fun asMap(): Map<String, Any> {
        val base = mapOf(
            "contract_version" to 1,
            "sample_rate_hz" to sampleRateHz,
            "channel_count" to 1,
            "sample_format" to "float32_pcm",
            "track_settings_json" to trackSettings,
            "device_category" to deviceCategory,
            "browser_version" to "native_android",
            "operating_system" to operatingSystem,
        )
        // A quality entry holding the report's own map is added only when a report is present.
        return quality?.let { base + ("quality" to it.asMap()) } ?: base
    }
}
