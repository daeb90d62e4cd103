/*
 * Binds TmtlApi.parseGuidedChapterSummary to a receiver as a Function1 that maps one JSONObject to
 * a GuidedChapterSummary.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.GuidedChapterSummary

internal class ParseGuidedChapterSummaryRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseGuidedChapterSummary",
    /* signature = */ "parseGuidedChapterSummary(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/GuidedChapterSummary;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * Each call casts the stored receiver to TmtlApi and leaves all parsing, including any
     * exception it throws, to parseGuidedChapterSummary.
     */
    override fun invoke(p1: JSONObject): GuidedChapterSummary {
        return (receiver as TmtlApi).parseGuidedChapterSummary(p1)
    }
}
