package se.sydavex.tmtl.network

import java.nio.charset.Charset
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject
import se.sydavex.tmtl.InvitationLinks
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.model.InvitationPreview
import se.sydavex.tmtl.model.LearningPath
import se.sydavex.tmtl.model.NativeSession
import se.sydavex.tmtl.model.User

class TmtlApi(
    private val tokenStore: SecureTokenStore,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * True only means a token is stored; it may still be rejected by the server.
     */
    val hasToken: Boolean get() = tokenStore.get() != null

    /**
     * Unlike the invitation calls, failures here come back as a failed Result instead of being
     * thrown.
     */
    suspend fun login(email: String, password: String): Result<NativeSession> = runCatching {
        val response = request("POST", "/login", JSONObject().put("email", email).put("password", password), authenticated = false)
        storeSession(response.dataObject())
    }

    suspend fun invitation(token: String): InvitationPreview {
        // An invalid token throws IllegalArgumentException before any request, so it never reaches
        // the URL path.
        require(InvitationLinks.isToken(token))
        val data = request("GET", "/invitations/$token", authenticated = false).dataObject()
        return InvitationPreview(data.getString("email"), data.getString("expires_at"))
    }

    suspend fun acceptInvitation(token: String, name: String, password: String, confirmation: String): NativeSession {
        require(InvitationLinks.isToken(token))
        val response = request("POST", "/invitations/$token", JSONObject()
            .put("name", name)
            .put("password", password)
            .put("password_confirmation", confirmation), authenticated = false)
        return storeSession(response.dataObject())
    }

    /**
     * User and path are parsed before the token is stored, so a response missing either "user" or
     * "token" throws without leaving a token behind.
     */
    private fun storeSession(data: JSONObject): NativeSession {
        val user = parseUser(data.getJSONObject("user"))
        // A missing or non-object "learning_path" gives a null path rather than an error.
        val path = data.optJSONObject("learning_path")?.let(::parseLearningPath)
        tokenStore.put(data.getString("token"))
        return NativeSession(user, path)
    }

    fun clearSession() = tokenStore.clear()

    suspend fun logout() {
        // The local token is cleared even when the server call fails.
        runCatching { request("POST", "/logout", authenticated = true) }
        tokenStore.clear()
    }

    suspend fun changePassword(currentPassword: String, password: String, confirmation: String) {
        request("PUT", "/password", JSONObject()
            .put("current_password", currentPassword)
            .put("password", password)
            .put("password_confirmation", confirmation))
        // The local token is dropped only after the server accepts the change; if the request
        // throws, the session stays as it was.
        clearSession()
    }

    suspend fun updateSettings(showCantoneseCharacters: Boolean): User =
        parseUser(request("PATCH", "/settings", JSONObject().put("show_cantonese_characters", showCantoneseCharacters)).dataObject().getJSONObject("user"))

    suspend fun me(): Pair<User, LearningPath?> {
        val data = request("GET", "/me").dataObject()
        val path = data.optJSONObject("learning_path")?.let(::parseLearningPath)
        return parseUser(data.getJSONObject("user")) to path
    }

    suspend fun paths(): List<LearningPath> = request("GET", "/paths").dataArray().mapObjects(::parseLearningPath)
    suspend fun selectPath(pathId: Long): LearningPath = parseLearningPath(request("POST", "/paths/$pathId/select").dataObject().getJSONObject("learning_path"))

    companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val WINDOWS_1252: Charset = Charset.forName("windows-1252")
    }
}
