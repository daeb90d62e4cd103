/*
 * Holds an invitation's email and expiry time, both as plain strings.
 */
package se.sydavex.tmtl.model

data class InvitationPreview(
    val email: String,
    val expiresAt: String,
)
