/*
 * Turns TmtlApi.parseRecording on a fixed receiver into a Function1 from JSONObject to Recording.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Recording

internal class ParseCardRecordingRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseRecording",
    /* signature = */ "parseRecording(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Recording;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * The receiver given to the constructor is held by the base class and is cast to TmtlApi here
     * on every call.
     */
    override fun invoke(p1: JSONObject): Recording {
        return (receiver as TmtlApi).parseRecording(p1)
    }
}
