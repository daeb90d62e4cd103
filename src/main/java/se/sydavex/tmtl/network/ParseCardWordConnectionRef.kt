/*
 * Exposes TmtlApi.parseCardConnection, bound to a receiver, as a Function1 from JSONObject to
 * CardConnection.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.CardConnection

/**
 * Arity 1 and the signature string match parseCardConnection's single JSONObject parameter and its
 * CardConnection result, as Kotlin reflection expects.
 */
internal class ParseCardWordConnectionRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseCardConnection",
    /* signature = */ "parseCardConnection(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/CardConnection;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    override fun invoke(p1: JSONObject): CardConnection {
        return (receiver as TmtlApi).parseCardConnection(p1)
    }
}
