/*
 * Bundles an optional chapter with its raw JSON, etag, notModified flag, current and next step
 * descriptors, manifest revision and optional progress JSON.
 */
package se.sydavex.tmtl.network

import se.sydavex.tmtl.model.GuidedChapter

data class GuidedV2Response(
    val chapter: GuidedChapter?,
    val rawJson: String,
    val etag: String?,
    val notModified: Boolean,
    val currentStep: GuidedStepDescriptor?,
    val nextStep: GuidedStepDescriptor?,
    val manifestRevision: Int,
    val progressJson: String?
)
