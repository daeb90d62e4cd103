/*
 * Wraps TmtlApi.parseCard as a bound Function1 that maps a JSONObject to a Card.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Card

internal class ParseCardRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseCard",
    /* signature = */ "parseCard(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Card;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * The return type narrows Function1's Any? result to Card, and the receiver must be a TmtlApi.
     */
    override fun invoke(p1: JSONObject): Card {
        return (receiver as TmtlApi).parseCard(p1)
    }
}
