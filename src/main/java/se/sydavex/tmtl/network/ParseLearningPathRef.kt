/*
 * Wraps TmtlApi.parseLearningPath as a bound Function1 that converts a JSONObject into a
 * LearningPath.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.LearningPath

internal class ParseLearningPathRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseLearningPath",
    /* signature = */ "parseLearningPath(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/LearningPath;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * The covariant return narrows Function1's Any? to LearningPath, and the receiver must be a
     * TmtlApi or this cast throws.
     */
    override fun invoke(p1: JSONObject): LearningPath {
        return (receiver as TmtlApi).parseLearningPath(p1)
    }
}
