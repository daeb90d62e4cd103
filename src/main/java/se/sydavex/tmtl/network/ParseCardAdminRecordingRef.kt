/*
 * Exposes TmtlApi.parseRecording, bound to a receiver, as a Function1 that maps a JSONObject to a
 * Recording.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Recording

internal class ParseCardAdminRecordingRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseRecording",
    /* signature = */ "parseRecording(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Recording;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * Delegates straight to parseRecording, and a receiver that is not a TmtlApi throws
     * ClassCastException.
     */
    override fun invoke(p1: JSONObject): Recording {
        return (receiver as TmtlApi).parseRecording(p1)
    }
}
