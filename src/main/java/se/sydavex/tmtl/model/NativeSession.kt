/*
 * Pairs a user with a learning path that may be null.
 */
package se.sydavex.tmtl.model

data class NativeSession(
    val user: User,
    val learningPath: LearningPath?,
)
