/*
 * Wraps a TmtlViewModel as a no-argument callable running toggleChapterStarFilter.
 */
package se.sydavex.tmtl

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleChapterStarFilterRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, TmtlViewModel::class.java, "toggleChapterStarFilter", "toggleChapterStarFilter()V", 0),
    Function0<Any?> {
    /**
     * Returns Unit, satisfying the Function0<Any?> result type.
     */
    override fun invoke() {
        (this.receiver as TmtlViewModel).toggleChapterStarFilter()
    }
}
