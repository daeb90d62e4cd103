/*
 * Holds one recording's id, URL and display fields, plus an optional quality report.
 */
package se.sydavex.tmtl.model

import se.sydavex.tmtl.audio.RecordingQualityReport

data class Recording(
    val id: Long,
    val url: String,
    val name: String = "Recording",
    val createdAt: String? = null,
    val number: Int = 0,
    val adminName: String? = null,
    val quality: RecordingQualityReport? = null,
)
