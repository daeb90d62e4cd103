/*
 * Wraps TmtlApi.parseGuidedRecording as a bound Function1 from JSONObject to GuidedRecording.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.GuidedRecording

/**
 * The owner, name and signature given to the base class identify parseGuidedRecording for Kotlin
 * reflection, and the base class also keeps the receiver.
 */
internal class ParseGuidedRecordingRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseGuidedRecording",
    /* signature = */ "parseGuidedRecording(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/GuidedRecording;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    override fun invoke(p1: JSONObject): GuidedRecording {
        return (receiver as TmtlApi).parseGuidedRecording(p1)
    }
}
