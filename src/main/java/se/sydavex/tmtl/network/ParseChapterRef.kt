/*
 * Wraps TmtlApi.parseChapter as a bound Function1 that turns a JSONObject into a Chapter.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Chapter

internal class ParseChapterRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseChapter",
    /* signature = */ "parseChapter(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Chapter;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * A receiver that is not a TmtlApi passes construction and fails only at this cast, with
     * ClassCastException.
     */
    override fun invoke(p1: JSONObject): Chapter {
        return (receiver as TmtlApi).parseChapter(p1)
    }
}
