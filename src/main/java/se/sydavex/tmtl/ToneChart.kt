package se.sydavex.tmtl

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.audio.RecordingQualityReport
import se.sydavex.tmtl.network.TmtlApi

/**
 * The pitch contour of one take, drawn as a line from low to high. When the take has a quality
 * report, the contour is drawn only if that report passes RecordingQuality.pitchEligible against
 * the current quality config.
 */
@Composable
internal fun ToneChart(
    file: File,
    report: RecordingQualityReport?,
    api: TmtlApi?,
    modifier: Modifier = Modifier,
) {
    // Null while the analysis runs; the decoding runs off the main thread.
    val pitches by produceState<List<Float>?>(null, file, report) {
        value = withContext(Dispatchers.Default) {
            val eligible = report == null ||
                RecordingQuality.pitchEligible(report, runCatching { api?.recordingQualityConfig() }.getOrNull())
            if (eligible) ToneChartAnalysis(file).analyze() else emptyList()
        }
    }
    Column(modifier) {
        Text("Pitch of your take", color = Muted, fontSize = 12.sp)
        val values = pitches
        when {
            values == null -> Text("Analysing pitch…", color = Muted, fontSize = 12.sp)
            values.size < 2 -> Text("No pitch contour is available for this take.", color = Muted, fontSize = 12.sp)
            else -> Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .border(1.dp, Line, RoundedCornerShape(8.dp))
                    .padding(8.dp),
            ) {
                // Values are 0 (low) to 1 (high), so 1 is drawn at the top.
                val step = size.width / (values.size - 1)
                val path = Path()
                values.forEachIndexed { index, value ->
                    val point = Offset(index * step, (1f - value) * size.height)
                    if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                }
                drawPath(path, Accent, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}
