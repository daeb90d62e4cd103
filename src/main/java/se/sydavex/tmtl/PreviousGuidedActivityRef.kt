/*
 * Wraps a TmtlViewModel as a no-argument callable running previousGuidedActivity.
 */
package se.sydavex.tmtl

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Equality compares receiver, owner, name and signature.
 */
internal class PreviousGuidedActivityRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, TmtlViewModel::class.java, "previousGuidedActivity", "previousGuidedActivity()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as TmtlViewModel).previousGuidedActivity()
    }
}
