/*
 * The two screens the chapter player can open: landing or activity.
 */
package se.sydavex.tmtl.model

enum class ChapterPlayerRoute {
    LANDING,
    ACTIVITY,
}
