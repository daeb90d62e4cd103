package se.sydavex.tmtl.model

/** UI state of the invitation acceptance flow. */
data class InvitationState(
    val stage: InvitationStage = InvitationStage.ENTRY,
    val preview: InvitationPreview? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val revision: Long = 0,
)
