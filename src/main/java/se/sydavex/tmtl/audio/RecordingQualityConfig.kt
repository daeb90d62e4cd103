/*
 * Holds a validated threshold map with its revision and load time.
 */
package se.sydavex.tmtl.audio

data class RecordingQualityConfig(
  val revision: String,
  val thresholds: Map<String, Double>,
  val loadedAtMs: Long
) {
  fun get(key: String) = thresholds.getValue(key)
}
