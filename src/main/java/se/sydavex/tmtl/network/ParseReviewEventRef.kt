/*
 * Binds TmtlApi.parseReviewEvent to a receiver as a Function1 from one JSONObject to a
 * ReviewEvent.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.ReviewEvent

internal class ParseReviewEventRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseReviewEvent",
    /* signature = */ "parseReviewEvent(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/ReviewEvent;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * The receiver is cast to TmtlApi on every call, so it must be that type, while the parsing
     * itself happens in parseReviewEvent.
     */
    override fun invoke(p1: JSONObject): ReviewEvent {
        return (receiver as TmtlApi).parseReviewEvent(p1)
    }
}
