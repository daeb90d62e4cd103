package se.sydavex.tmtl.data

/**
 * Blocks stale callbacks from committing after their scope was invalidated.
 *
 * Each `(userId, slug)` scope has a monotonically increasing epoch; a ticket
 * is only current while its epoch matches. Server generations are then
 * accepted monotonically so an older response cannot replace newer progress.
 */
class GuidedProgressGuard {
    /**
     * A scope with no entry is at epoch 0, so tickets taken before the first invalidate stay
     * current until it happens.
     */
    private val epochs = LinkedHashMap<Pair<Long, String>, Long>()
    private val generations = LinkedHashMap<Triple<Long, String, Int>, Long>()

    @Synchronized
    fun ticket(userId: Long, slug: String) =
        GuidedProgressTicket(userId, slug, epochs[userId to slug] ?: 0L)

    @Synchronized
    fun invalidate(userId: Long, slug: String) {
        val key = userId to slug
        epochs[key] = (epochs[key] ?: 0L) + 1L
    }

    @Synchronized
    fun isCurrent(ticket: GuidedProgressTicket) =
        ticket.epoch == (epochs[ticket.userId to ticket.slug] ?: 0L)

    /**
     * Returns true only for a current callback carrying a non-regressing
     * server generation; older generations are ignored.
     */
    @Synchronized
    fun accept(ticket: GuidedProgressTicket, version: Int, generation: Long): Boolean {
        // Negative generations are always rejected, so nothing can be stored below the starting
        // floor of 0.
        if (!isCurrent(ticket) || generation < 0L) return false
        val key = Triple(ticket.userId, ticket.slug, version)
        val latest = generations[key] ?: 0L
        // An equal generation still passes, so repeated callbacks for the same generation are
        // accepted. Generations are tracked per version, so a new version starts again from 0.
        if (generation < latest) return false
        generations[key] = generation
        return true
    }
}
