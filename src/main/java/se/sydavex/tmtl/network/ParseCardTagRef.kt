/*
 * Wraps TmtlApi.parseTag as a bound Function1 that maps one JSONObject to a Tag.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Tag

internal class ParseCardTagRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseTag",
    /* signature = */ "parseTag(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Tag;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * The constructor takes the receiver untyped, so the TmtlApi requirement is checked only here,
     * by the cast.
     */
    override fun invoke(p1: JSONObject): Tag {
        return (receiver as TmtlApi).parseTag(p1)
    }
}
