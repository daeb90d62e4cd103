/*
 * Lists the three stages an invitation state can be in.
 */
package se.sydavex.tmtl.model

enum class InvitationStage {
    ENTRY,
    PREVIEW,
    ACCEPT,
}
