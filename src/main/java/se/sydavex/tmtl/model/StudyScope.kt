/*
 * Names the four study scopes: chapter, starred, repetition or all.
 */
package se.sydavex.tmtl.model

enum class StudyScope {
    CHAPTER,
    STARRED,
    REPETITION,
    ALL,
}
