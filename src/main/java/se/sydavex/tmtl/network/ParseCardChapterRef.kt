/*
 * Wraps TmtlApi.parseChapter as a bound Function1 that converts one JSONObject into a Chapter.
 */
package se.sydavex.tmtl.network

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

import se.sydavex.tmtl.model.Chapter

internal class ParseCardChapterRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ TmtlApi::class.java,
    /* name = */ "parseChapter",
    /* signature = */ "parseChapter(Lorg/json/JSONObject;)Lse/sydavex/tmtl/model/Chapter;",
    /* initialisationFlags = */ 0
), Function1<JSONObject, Any?> {
    /**
     * Whatever parseChapter returns or throws for the object passes through unchanged, after the
     * receiver is cast to TmtlApi.
     */
    override fun invoke(p1: JSONObject): Chapter {
        return (receiver as TmtlApi).parseChapter(p1)
    }
}
