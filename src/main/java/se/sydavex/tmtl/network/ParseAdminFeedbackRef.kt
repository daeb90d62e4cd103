/*
 * Wraps TmtlApi.parseAdminFeedback as a bound Function1 that turns one JSONObject into an
 * AdminFeedbackItem.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.AdminFeedbackItem

internal class ParseAdminFeedbackRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseAdminFeedback",
    /* signature = */ "parseAdminFeedback(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/AdminFeedbackItem;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * Each call casts the stored receiver to TmtlApi, so a receiver of another type fails only
     * here, with ClassCastException.
     */
    override fun invoke(p1: JSONObject): AdminFeedbackItem {
        return (receiver as TmtlApi).parseAdminFeedback(p1)
    }
}
