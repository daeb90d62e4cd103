package se.sydavex.tmtl.data

/** One user/chapter scope at a given epoch. */
data class GuidedProgressTicket(
    val userId: Long,
    val slug: String,
    val epoch: Long,
)
