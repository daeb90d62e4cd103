/*
 * Extracts an invitation token from user input after trimming it. The input may be a bare
 * 64-character lowercase hex token. It may also be an https link on the API's host whose path is
 * /invite/ followed by such a token.
 */
package se.sydavex.tmtl

import java.net.URI

object InvitationLinks {
    private val tokenPattern = Regex("[a-f0-9]{64}")

    fun isToken(value: String): Boolean = tokenPattern.matches(value)

    fun parse(input: String, apiBaseUrl: String): String? {
        val value = input.trim()
        return if (isToken(value)) value else parseLink(value, apiBaseUrl)
    }

    /**
     * A malformed URI throws inside runCatching and yields null, as does every failed check below.
     */
    fun parseLink(value: String, apiBaseUrl: String): String? = runCatching {
        val api = URI(apiBaseUrl)
        val link = URI(value)
        if (api.scheme != "https" || api.host.isNullOrBlank()) return null
        if (link.scheme != "https" || !link.host.equals(api.host, ignoreCase = true)) return null
        // Any user info, explicit port, query or fragment rejects the link, even if its path is
        // valid.
        if (link.rawUserInfo != null || link.port != -1 || link.rawQuery != null || link.rawFragment != null) return null
        val path = link.rawPath ?: return null
        if (!path.startsWith("/invite/")) return null
        path.removePrefix("/invite/").takeIf(::isToken)
    }.getOrNull()
}
