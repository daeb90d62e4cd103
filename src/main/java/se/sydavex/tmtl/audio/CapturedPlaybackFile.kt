package se.sydavex.tmtl.audio

import java.io.File

/** A recorded file that carries its capture metadata with it. */
internal class CapturedPlaybackFile(
    path: String,
    val captureMetadata: CaptureMetadata,
) : File(path)
