/*
 * Lists seven navigation tabs; declaration order sets each tab's ordinal.
 */
package se.sydavex.tmtl.model

enum class NavTab {
    CHAPTERS,
    STUDY,
    CARDS,
    RECORDINGS,
    GUIDE,
    FEEDBACK,
    SETTINGS,
}
