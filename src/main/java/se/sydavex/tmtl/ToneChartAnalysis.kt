/*
 * Produces a file's pitch values by passing it to PitchAnalyzer.analyze.
 */
package se.sydavex.tmtl

import java.io.File

import se.sydavex.tmtl.audio.PitchAnalyzer

internal class ToneChartAnalysis(private val file: File) {
    suspend fun analyze(): List<Float> = PitchAnalyzer.analyze(file)
}
