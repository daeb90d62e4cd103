/*
 * Wraps a TmtlViewModel as a no-argument callable running openGuidedReviewSchedule.
 */
package se.sydavex.tmtl

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenGuidedReviewScheduleRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, TmtlViewModel::class.java, "openGuidedReviewSchedule", "openGuidedReviewSchedule()V", 0),
    Function0<Any?> {
    /**
     * The receiver is cast back; any other type throws ClassCastException.
     */
    override fun invoke() {
        (this.receiver as TmtlViewModel).openGuidedReviewSchedule()
    }
}
