/*
 * Binds TmtlApi.parseCardConnection to a receiver as a Function1 that turns one JSONObject into a
 * CardConnection.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.CardConnection

internal class ParseCardSentenceConnectionRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseCardConnection",
    /* signature = */ "parseCardConnection(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/CardConnection;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * Parsing is left entirely to parseCardConnection, and a receiver that is not a TmtlApi throws
     * ClassCastException.
     */
    override fun invoke(p1: JSONObject): CardConnection {
        return (receiver as TmtlApi).parseCardConnection(p1)
    }
}
