/*
 * Immutable user record; the admin and mode-switching flags default to false, and
 * showCantoneseCharacters defaults to true.
 */
package se.sydavex.tmtl.model

data class User(
    val id: Long,
    val name: String,
    val email: String,
    val isAdmin: Boolean = false,
    val canSwitchModes: Boolean = false,
    val showCantoneseCharacters: Boolean = true
)
