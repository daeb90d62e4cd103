/*
 * Binds TmtlApi.parseAdminComment to a receiver as a Function1 from JSONObject to AdminComment.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.AdminComment

/**
 * The name and signature passed here describe parseAdminComment to Kotlin reflection, and arity 1
 * matches its single JSONObject argument.
 */
internal class ParseCardAdminCommentRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseAdminComment",
    /* signature = */ "parseAdminComment(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/AdminComment;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    override fun invoke(p1: JSONObject): AdminComment {
        return (receiver as TmtlApi).parseAdminComment(p1)
    }
}
