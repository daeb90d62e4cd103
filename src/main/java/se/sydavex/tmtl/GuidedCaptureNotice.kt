/*
 * Holds a short label and its longer detail text as one immutable value.
 */
package se.sydavex.tmtl

data class GuidedCaptureNotice(val label: String, val detail: String)
