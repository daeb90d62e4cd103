/*
 * Internal RecordingController extension that simply forwards the given attempt to openReader.
 */
package se.sydavex.tmtl.audio

internal fun RecordingController.openReaderAfterPrepare(attempt: RecordingController.Attempt) {
  openReader(attempt)
}
