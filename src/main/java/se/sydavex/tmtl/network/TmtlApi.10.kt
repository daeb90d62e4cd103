package se.sydavex.tmtl.network

import androidx.core.text.HtmlCompat
import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.model.AdminComment
import se.sydavex.tmtl.model.AdminFeedbackItem
import se.sydavex.tmtl.model.FeedbackContext
import se.sydavex.tmtl.model.JyutpingAnnotation
import se.sydavex.tmtl.model.JyutpingRule
import se.sydavex.tmtl.model.JyutpingSegment
import se.sydavex.tmtl.model.JyutpingToken
import se.sydavex.tmtl.model.ReviewEvent

class TmtlApi {
    private fun parseJyutpingAnnotation(json: JSONObject): JyutpingAnnotation =
        JyutpingAnnotation(
            text = decodeCardText(json.optString("text")),
            segments = json.optJSONArray("segments")?.mapObjects { segment ->
                JyutpingSegment(
                    text = decodeCardText(segment.optString("text")),
                    ruleId = segment.optStringOrNull("rule_id")
                )
            }.orEmpty(),
            tokens = json.optJSONArray("tokens")?.mapObjects { token ->
                JyutpingToken(
                    text = decodeCardText(token.optString("text")),
                    isSyllable = token.optBoolean("is_syllable"),
                    segments = token.optJSONArray("segments")?.mapObjects { segment ->
                        JyutpingSegment(
                            text = decodeCardText(segment.optString("text")),
                            ruleId = segment.optStringOrNull("rule_id")
                        )
                    }.orEmpty()
                )
            }.orEmpty(),
            rules = json.optJSONArray("rules")?.mapObjects { rule ->
                JyutpingRule(
                    id = rule.optString("id"),
                    title = decodeCardText(rule.optString("title")),
                    category = decodeCardText(rule.optString("category")),
                    summary = decodeCardText(rule.optString("summary")),
                    instruction = decodeCardText(rule.optString("instruction")),
                    example = decodeCardText(rule.optString("example")),
                    exampleBefore = decodeCardText(rule.optString("exampleBefore")),
                    exampleFocus = decodeCardText(rule.optString("exampleFocus")),
                    exampleAfter = decodeCardText(rule.optString("exampleAfter")),
                    ipa = decodeCardText(rule.optString("ipa")),
                    colorIndex = rule.optInt("color_index")
                )
            }.orEmpty()
        )

    private fun parseAdminComment(json: JSONObject): AdminComment =
        AdminComment(
            kind = json.optString("kind", "public"),
            body = decodeCardText(json.optString("body")),
            adminName = json.optStringOrNull("admin_name")
        )

    private fun parseReviewEvent(json: JSONObject): ReviewEvent =
        ReviewEvent(
            id = json.getLong("id"),
            rating = json.optString("rating"),
            reviewedAt = json.optString("reviewed_at"),
            intervalMinutes = json.optInt("interval_minutes")
        )

    private fun parseAdminFeedback(json: JSONObject): AdminFeedbackItem =
        AdminFeedbackItem(
            id = json.getLong("id"),
            message = decodeCardText(json.optString("message")),
            kind = json.optString("kind", "general"),
            source = json.optString("source", "web"),
            appVersion = json.optStringOrNull("app_version"),
            status = json.optString("status", "new"),
            createdAt = json.optStringOrNull("created_at"),
            context = json.optJSONObject("context")?.let { context ->
                FeedbackContext(
                    type = context.optString("type"),
                    label = decodeCardText(context.optString("label", context.optString("content_label"))),
                    translation = context.optStringOrNull("translation")?.let(::decodeCardText),
                    jyutping = context.optStringOrNull("jyutping")?.let(::decodeCardText),
                    chapterSlug = context.optStringOrNull("chapter_slug"),
                    activityId = context.optStringOrNull("activity_id"),
                    activityType = context.optStringOrNull("activity_type"),
                    stepNumber = if (context.has("step_number")) context.optInt("step_number") else null,
                    stepTotal = if (context.has("step_total")) context.optInt("step_total") else null,
                    contentId = context.optStringOrNull("content_id"),
                    visibleText = context.optStringOrNull("visible_text")?.let(::decodeCardText)
                )
            }
        )

    private fun JSONObject.dataObject(): JSONObject =
        optJSONObject("data") ?: this

    // A bare message without a card carries no data object.
    private fun JSONObject.dataObjectOrNull(): JSONObject? =
        optJSONObject("data") ?: takeUnless { has("message") && !has("card") }

    private fun JSONObject.dataArray(): JSONArray =
        optJSONArray("data") ?: optJSONArray("cards") ?: JSONArray()

    /**
     * Missing keys give "" here and a JSON null can give "null", so both, and blank values, map to
     * null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Entities are decoded before backslash escapes, and mojibake repair runs last on the fully
     * unescaped text.
     */
    private fun decodeCardText(text: String): String =
        repairMojibake(decodeBackslashEscapes(decodeHtmlEntities(text)))

    private fun decodeHtmlEntities(text: String): String =
        if ('&' in text) HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() else text

    private fun decodeBackslashEscapes(text: String): String {
        if ('\\' !in text) return text

        val decoded = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val char = text[index]
            // A trailing lone backslash is copied unchanged.
            if (char != '\\' || index + 1 >= text.length) {
                decoded.append(char)
                index += 1
                continue
            }

            when (val next = text[index + 1]) {
                '"', '\\', '/', '\'' -> {
                    decoded.append(next)
                    index += 2
                }
                'b' -> {
                    decoded.append('\b')
                    index += 2
                }
                'f' -> {
                    decoded.append('\u000C')
                    index += 2
                }
                'n' -> {
                    decoded.append('\n')
                    index += 2
                }
                'r' -> {
                    decoded.append('\r')
                    index += 2
                }
                't' -> {
                    decoded.append('\t')
                    index += 2
                }
                'u' -> {
                    // Only exactly four hex digits are consumed. Otherwise the backslash is kept
                    // literally and the next character is handled on its own.
                    val hex = if (index + 6 <= text.length) text.substring(index + 2, index + 6) else null
                    val codePoint = hex?.toIntOrNull(16)
                    if (codePoint != null) {
                        // Four hex digits never exceed 0xFFFF, so the value fits in a Char, and a
                        // surrogate pair arrives as two separate escapes.
                        decoded.append(codePoint.toChar())
                        index += 6
                    } else {
                        decoded.append(char)
                        index += 1
                    }
                }
                else -> {
                    decoded.append(char)
                    index += 1
                }
            }
        }
        return decoded.toString()
    }

    // Re-reads text that was UTF-8 misdecoded as Windows-1252, keeping the result only if it looks cleaner.
    private fun repairMojibake(text: String): String {
        val originalScore = text.mojibakeScore()
        // Text with any character outside Windows-1252, such as real CJK, is returned as is, since
        // re-encoding it would lose those characters.
        if (originalScore == 0 || !WINDOWS_1252.newEncoder().canEncode(text)) return text

        val repaired = runCatching {
            // For example "Ã©" becomes bytes C3 A9, which read as UTF-8 give "é", dropping the
            // score from 1 to 0.
            String(text.toByteArray(WINDOWS_1252), Charsets.UTF_8)
        }.getOrNull() ?: return text

        // Invalid UTF-8 turns into U+FFFD, which counts toward the score, so a bad re-read is not
        // kept unless it still scores lower.
        return if (repaired.mojibakeScore() < originalScore) repaired else text
    }

    /**
     * Counts characters that misdecoded UTF-8 typically leaves behind, including C1 control codes
     * 0x80–0x9F.
     */
    private fun String.mojibakeScore(): Int =
        count { char ->
            char == 'Ã' ||
                char == 'Â' ||
                char == 'â' ||
                char == 'ð' ||
                char == '\uFFFD' ||
                char.code in 0x80..0x9F
        }

    private fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T> =
        buildList {
            for (index in 0 until length()) {
                // getJSONObject throws if an element is not an object, failing the whole list.
                add(mapper(getJSONObject(index)))
            }
        }

    private companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        val WINDOWS_1252: Charset = Charset.forName("windows-1252")
    }
}
