// Stand-in for the app's server at https://tmtl.example (its API under /api/v1 and /api/v2, audio
// files, and the update manifest with its APK), answering from StandInStore over HTTPS on 127.0.0.1:443.
package se.sydavex.tmtl.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.BindException
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.stubs.StandInStore.Companion.longs
import se.sydavex.tmtl.stubs.StandInStore.Companion.objects
import se.sydavex.tmtl.stubs.StandInStore.Companion.strings

/**
 * Tests: `StandInServer.start()` (a fresh store from stubs/seed.json), `StandInServer.store` to read
 * what the server holds, `StandInServer.update = UpdateOffer(...)` for the offered build, `stop()`.
 */
object StandInServer {
    const val HOST = "tmtl.example"
    const val ORIGIN = "https://$HOST"

    /** The build the update manifest offers; [hashMatches] false serves an APK whose hash differs from the manifest's. */
    class UpdateOffer(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersion: Int,
        val notes: String = "Bug fixes and smoother guided chapters.",
        val hashMatches: Boolean = true,
    ) {
        val fileName get() = "tmtl-$versionName.apk"

        /** A zip laid out like an APK, made here; its bytes depend on the version only. */
        val apk: ByteArray by lazy {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"se.sydavex.tmtl\" versionCode=\"$versionCode\" versionName=\"$versionName\"/>".toByteArray())
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write(ByteArray(32_768) { (it * 31 + versionCode).toByte() })
            }
            out.toByteArray()
        }
    }

    class Http(val code: Int, message: String, val data: JSONObject? = null) : Exception(message)

    /** The installed build (0.17.0, 118): nothing newer is offered until a test says so. */
    @Volatile var update = UpdateOffer(118, "0.17.0", 118)
    lateinit var store: StandInStore
        private set
    private var server: MockWebServer? = null
    /** Requests are answered one at a time; a separate lock from start/stop, so stop never waits on one. */
    private val requests = Any()

    @Synchronized
    fun start(seed: File = File("stubs/seed.json")) {
        stop()
        store = StandInStore(JSONObject(seed.readText()), ORIGIN)
        val certificates = HandshakeCertificates.Builder().heldCertificate(certificate(File("target/stubs"))).build()
        // Port 443 is one per machine: another test JVM's stand-in may hold it for a while, so wait for it.
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
        while (server == null) {
            val candidate = MockWebServer().apply {
                useHttps(certificates.sslSocketFactory(), false)
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest) = synchronized(requests) { answer(request) }
                }
            }
            try {
                candidate.start(InetAddress.getByName("127.0.0.1"), 443)
                server = candidate
            } catch (busy: BindException) {
                candidate.shutdown()
                if (System.nanoTime() > deadline) throw busy
                Thread.sleep(500)
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /**
     * One certificate for tmtl.example and localhost, kept in [dir] so every start in this build
     * reuses it, and a PKCS12 trust store holding it that this JVM is told to trust.
     */
    private fun certificate(dir: File): HeldCertificate {
        val pem = File(dir, "tmtl-example.pem")
        val trustStore = File(dir, "truststore.p12")
        dir.mkdirs()
        // Locked, so two test JVMs starting at once in this folder make one certificate, not two.
        val held = RandomAccessFile(File(dir, "lock"), "rw").channel.use { channel ->
            channel.lock().use {
                if (pem.exists() && trustStore.exists()) {
                    HeldCertificate.decode(pem.readText())
                } else {
                    HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).addSubjectAlternativeName("localhost")
                        .duration(3650, TimeUnit.DAYS).build().also { held ->
                            pem.writeText(held.certificatePem() + held.privateKeyPkcs8Pem())
                            val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry(HOST, held.certificate) }
                            trustStore.outputStream().use { keyStore.store(it, TRUST_PASSWORD.toCharArray()) }
                        }
                }
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        return held
    }

    private const val TRUST_PASSWORD = "stand-in"

    fun etag(text: String) = "\"" + StandInAudio.sha256(text.toByteArray()).take(24) + "\""

    // ----- HTTP ---------------------------------------------------------------------------------

    private class Call(request: RecordedRequest) {
        val method = request.method ?: "GET"
        val path = request.path.orEmpty().substringBefore('?')
        val query = request.path.orEmpty().substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val headers = request.headers
        val bytes = request.body.readByteArray()
        val json by lazy { String(bytes).takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject() }
        lateinit var user: StandInStore.User

        fun param(name: String) = query.firstOrNull { it.first == name }?.second

        /** Parts of a multipart/form-data body: name to (file name, bytes). */
        val parts by lazy {
            val boundary = headers["Content-Type"]?.toMediaType()?.parameter("boundary") ?: throw Http(400, "A multipart body is expected.")
            buildMap {
                MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                        put(name, Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) to part.body.readByteArray())
                    }
                }
            }
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun data(value: Any) = json(200, JSONObject().put("data", value))

    private fun answer(request: RecordedRequest): MockResponse {
        val call = Call(request)
        return try {
            when {
                call.path.startsWith("/api/v1/") -> api(call, call.path.removePrefix("/api/v1"), v2Only = false)
                call.path.startsWith("/api/v2/") -> api(call, call.path.removePrefix("/api/v2"), v2Only = true)
                call.path.startsWith("/files/") -> store.files[call.path.removePrefix("/files/")]
                    ?.let { MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes)) }
                    ?: throw Http(404, "File not found.")
                call.path == "/downloads/android/latest.json" -> json(200, manifest())
                call.path == "/downloads/android/${update.fileName}" ->
                    MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(update.apk))
                else -> throw Http(404, "Not found.")
            }
        } catch (error: Http) {
            json(error.code, JSONObject().put("message", error.message).apply { error.data?.let { put("data", it) } })
        } catch (error: org.json.JSONException) {
            json(422, JSONObject().put("message", "The request is missing data: ${error.message}"))
        }
    }

    private fun manifest(): JSONObject {
        val offer = update
        val hashed = if (offer.hashMatches) offer.apk else offer.apk + 0
        return JSONObject().put("version_code", offer.versionCode).put("version_name", offer.versionName)
            .put("min_supported_version", offer.minSupportedVersion).put("url", "$ORIGIN/downloads/android/${offer.fileName}")
            .put("sha256", StandInAudio.sha256(hashed)).put("size", offer.apk.size).put("notes", offer.notes)
    }

    private val unauthenticated = setOf("POST /login", "GET /invitations/*", "POST /invitations/*")
    private val v2Routes = setOf("GET /guided-chapters/*/session", "GET /guided-chapters/*/manifest", "GET /guided-chapters/*/steps/*", "PUT /resources/*/flashcard")

    private fun api(call: Call, path: String, v2Only: Boolean): MockResponse {
        val segments = path.trim('/').split('/')
        for ((pattern, handler) in routes) {
            val (method, template) = pattern.split(' ')
            val parts = template.trim('/').split('/')
            if (method != call.method || parts.size != segments.size) continue
            if (parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) continue
            if (v2Only && pattern !in v2Routes) continue
            if (pattern !in unauthenticated) {
                val token = call.headers["Authorization"]?.removePrefix("Bearer ")
                call.user = store.tokens[token]?.let { id -> store.users.first { it.id == id } } ?: throw Http(401, "Unauthenticated.")
                if (template.startsWith("/admin/") && !call.user.isAdmin) throw Http(403, "This action is for admins.")
            }
            val wild = parts.indices.filter { parts[it] == "*" }.map { URLDecoder.decode(segments[it], "UTF-8") }
            return handler(call, wild)
        }
        throw Http(404, "Not found.")
    }

    private fun session(user: StandInStore.User): JSONObject {
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        store.tokens[token] = user.id
        return JSONObject().put("token", token).put("user", store.userJson(user)).put("learning_path", store.pathJson(store.pathOf(user)))
    }

    private fun conflictCheck(progress: StandInStore.Progress, body: JSONObject) {
        if (body.has("expected_generation") && body.getLong("expected_generation") != progress.generation) {
            throw Http(409, "Chapter progress changed. Reopen the chapter to refresh.", JSONObject().put("generation", progress.generation))
        }
    }

    /** A conditional GET: 304 when the client's ETag still names this body. */
    private fun conditional(call: Call, value: JSONObject): MockResponse {
        val body = JSONObject().put("data", value)
        val tag = etag(body.toString())
        // Only an If-None-Match header that equals this one quoted tag exactly gets the 304 here;
        // unlike a standard HTTP server, a list of tags, "*" or a weak W/ tag that names the same
        // body is not matched and gets a full 200 with the body.
        return if (call.headers["If-None-Match"] == tag) MockResponse().setResponseCode(304).setHeader("ETag", tag) else json(200, body).setHeader("ETag", tag)
    }

    private fun progressAnswer(progress: StandInStore.Progress) =
        data(JSONObject().put("progress", store.progressJson(progress)).put("generation", progress.generation))

    private fun feedbackJson(item: StandInStore.Feedback) = JSONObject().put("id", item.id).put("message", item.message)
        .put("kind", item.kind).put("source", item.source).put("app_version", item.appVersion ?: JSONObject.NULL).put("status", item.status)
        .put("created_at", store.iso(item.createdAt)).put("context", item.context ?: feedbackContext(item) ?: JSONObject.NULL)

    private fun feedbackContext(item: StandInStore.Feedback): JSONObject? =
        item.cardId?.let { store.card(it) }?.let {
            JSONObject().put("type", "card").put("label", it.sourceText).put("translation", it.translation).put("jyutping", it.jyutping)
        } ?: item.chapterId?.let { JSONObject().put("type", "chapter").put("label", store.chapter(it).name) }

    private val statuses = listOf("new", "processing", "implemented", "denied")

    private val skillTypes = mapOf(
        "audio_to_english_multiple_choice" to "audio_recognition", "sentence_audio_multiple_choice" to "audio_recognition",
        "time_match" to "audio_recognition", "dialogue_gist" to "audio_recognition", "spoken_recall" to "spoken_recall",
        "scripted_role_play" to "sentence_usage", "exit_challenge" to "sentence_usage",
    )

    private val routes: List<Pair<String, (Call, List<String>) -> MockResponse>> = listOf(
        // Auth and session
        "POST /login" to { call, _ ->
            val user = store.users.firstOrNull { it.email.equals(call.json.getString("email"), ignoreCase = true) }
            if (user == null || user.password != call.json.getString("password")) throw Http(401, "These credentials do not match our records.")
            data(session(user))
        },
        "POST /logout" to { call, _ ->
            store.tokens.remove(call.headers["Authorization"]?.removePrefix("Bearer "))
            data(JSONObject())
        },
        "PUT /password" to { call, _ ->
            val password = call.json.getString("password")
            when {
                call.json.getString("current_password") != call.user.password -> throw Http(422, "The current password is not correct.")
                password.length < 8 -> throw Http(422, "The new password must be at least 8 characters.")
                password != call.json.getString("password_confirmation") -> throw Http(422, "The password confirmation does not match.")
            }
            call.user.password = password
            store.tokens.values.removeAll { it == call.user.id }
            data(JSONObject())
        },
        "PATCH /settings" to { call, _ ->
            call.user.showCantoneseCharacters = call.json.getBoolean("show_cantonese_characters")
            data(JSONObject().put("user", store.userJson(call.user)))
        },
        "GET /me" to { call, _ -> data(JSONObject().put("user", store.userJson(call.user)).put("learning_path", store.pathJson(store.pathOf(call.user)))) },
        // Invitations
        "GET /invitations/*" to { _, (token) -> data(openInvitation(token).let { JSONObject().put("email", it.email).put("expires_at", it.expiresAt) }) },
        "POST /invitations/*" to { call, (token) ->
            val invitation = openInvitation(token)
            val name = call.json.getString("name").trim()
            val password = call.json.getString("password")
            when {
                name.isEmpty() -> throw Http(422, "Please enter your name.")
                password.length < 8 -> throw Http(422, "The password must be at least 8 characters.")
                password != call.json.getString("password_confirmation") -> throw Http(422, "The password confirmation does not match.")
                store.users.any { it.email.equals(invitation.email, ignoreCase = true) } -> throw Http(422, "An account with this email already exists.")
            }
            val user = StandInStore.User(store.users.maxOf { it.id } + 1, name, invitation.email, password, isAdmin = false,
                canSwitchModes = false, showCantoneseCharacters = true, learningPathId = null)
            store.users += user
            invitation.acceptedBy = user.id
            data(session(user))
        },
        // Learning paths
        "GET /paths" to { _, _ -> data(JSONArray(store.paths.map(store::pathJson))) },
        "POST /paths/*/select" to { call, (id) ->
            val path = store.paths.firstOrNull { it.id == id.toLong() } ?: throw Http(404, "Learning path not found.")
            call.user.learningPathId = path.id
            data(JSONObject().put("learning_path", store.pathJson(path)))
        },
        // Chapters
        "GET /chapters" to { call, _ ->
            data(JSONArray(store.chapters.filter { it.pathId == call.user.learningPathId }.map { store.chapterJson(call.user, it) }))
        },
        "PUT /chapters/*" to { call, (id) ->
            val chapter = store.chapter(id.toLong())
            if (call.json.getBoolean("is_pinned")) store.pins += call.user.id to chapter.id else store.pins -= call.user.id to chapter.id
            data(JSONObject().put("chapter", store.chapterJson(call.user, chapter)))
        },
        "POST /chapters/*/star" to { call, (id) ->
            val chapter = store.chapter(id.toLong())
            val keys = store.cardsIn(chapter.id).map { call.user.id to it.id }
            if (store.stars.containsAll(keys)) store.stars -= keys.toSet() else store.stars += keys
            data(JSONObject().put("chapter", store.chapterJson(call.user, chapter)))
        },
        // Cards
        "GET /cards" to { call, _ -> data(JSONArray(store.cardsFor(call.user).map { store.cardJson(call.user, it) })) },
        "GET /cards/*/stats" to { call, (id) ->
            val card = store.card(id.toLong())
            val reviews = store.reviews.filter { it.userId == call.user.id && it.cardId == card.id }.sortedByDescending { it.reviewedAt }
            data(JSONObject().put("card", store.cardJson(call.user, card)).put("reviews", JSONArray(reviews.map(store::reviewJson))))
        },
        "PUT /cards/*" to { call, (id) ->
            val card = store.card(id.toLong())
            val body = call.json
            if (body.has("notes")) store.notes[call.user.id to card.id] = body.getString("notes")
            // The card's own content is shared by every learner: only an admin changes it.
            if (call.user.isAdmin) {
                card.sourceText = body.optString("source_text", card.sourceText)
                card.translation = body.optString("translation", card.translation)
                card.jyutping = body.optString("jyutping", card.jyutping)
                if (body.has("examples")) card.examples = body.getString("examples").ifBlank { null }
                if (body.has("tags")) card.tags.apply { clear(); addAll(body.getString("tags").split(',').map { it.trim() }.filter { it.isNotEmpty() }) }
                body.optJSONArray("chapters")?.longs()?.let { ids -> card.chapterIds.apply { clear(); addAll(ids.map { store.chapter(it).id }) } }
            }
            data(JSONObject().put("card", store.cardJson(call.user, card)))
        },
        "POST /cards/*/star" to { call, (id) ->
            val key = call.user.id to store.card(id.toLong()).id
            if (!store.stars.remove(key)) store.stars += key
            data(JSONObject().put("card", store.cardJson(call.user, store.card(key.second))))
        },
        // Study, review and connect
        "GET /study/next" to { call, _ ->
            val user = call.user
            val excluded = call.query.filter { it.first == "exclude[]" }.map { it.second.toLong() }.toSet()
            val skip = call.param("skip")?.toLong()
            var candidates = (call.param("chapter")?.let { store.cardsIn(it.toLong()).filter { card -> card.pathId == user.learningPathId } } ?: store.cardsFor(user))
                .filter { it.id !in excluded }
            if (call.param("starred") == "1") candidates = candidates.filter { user.id to it.id in store.stars }
            val card = if (call.param("repetition") == "0") {
                // Practice goes through every card in order, the one after the skipped card first.
                val ordered = candidates.sortedBy { it.id }
                skip?.let { id -> ordered.firstOrNull { it.id > id } ?: ordered.firstOrNull { it.id != id } } ?: ordered.firstOrNull()
            } else {
                // Repetition gives the card due longest ago; new cards count as due now, in order.
                val due = candidates.filter { store.isDue(user, it) }.sortedWith(compareBy({ store.dueAt(user, it) }, { it.id }))
                due.firstOrNull { it.id != skip } ?: due.firstOrNull()
            }
            data(JSONObject().put("card", card?.let { store.cardJson(user, it) } ?: JSONObject.NULL))
        },
        "GET /study/stats" to { call, _ ->
            val cards = store.cardsFor(call.user)
            data(JSONObject().put("due", cards.count { store.isDue(call.user, it) })
                .put("starred", cards.count { call.user.id to it.id in store.stars })
                .put("connect_ready", cards.count { it.contentType == "word" && call.user.id to it.id !in store.connected }))
        },
        "POST /cards/*/review" to { call, (id) ->
            val card = store.card(id.toLong())
            val outcome = call.json.getString("outcome")
            val previous = store.latestReview(call.user, card)?.intervalMinutes ?: 0
            // "again" brings the card back in a minute; any other outcome doubles the interval, starting at a day.
            val interval = if (outcome == "again") 1 else maxOf(1440, previous * 2).coerceAtMost(525_600)
            store.reviews += StandInStore.Review(store.newId(), call.user.id, card.id, outcome, store.now, interval)
            data(JSONObject().put("card", store.cardJson(call.user, card)))
        },
        "GET /connect" to { call, _ ->
            val user = call.user
            val excluded = call.param("exclude")?.split(',')?.filter { it.isNotBlank() }?.map { it.toLong() }.orEmpty().toSet()
            val pool = (call.param("chapter")?.let { store.cardsIn(it.toLong()) } ?: store.cardsFor(user))
                .filter { it.contentType == "word" && it.pathId == user.learningPathId }
            // Once every word of the pool has been in a finished round, a new cycle begins.
            if (pool.all { user.id to it.id in store.connected }) store.connected -= pool.map { user.id to it.id }.toSet()
            val round = (pool.filter { user.id to it.id !in store.connected && it.id !in excluded } +
                pool.filter { user.id to it.id in store.connected && it.id !in excluded }).take(5)
            data(JSONObject().put("cards", JSONArray(round.map { card ->
                JSONObject().put("id", card.id).put("english", card.sourceText).put("cantonese", card.translation)
                    .put("jyutping", card.jyutping).put("audio_urls", JSONArray(store.recordingsOf(card).map { it.url }))
            })))
        },
        "POST /connect/complete" to { call, _ ->
            store.connected += call.json.getJSONArray("cards").longs().map { call.user.id to store.card(it).id }
            data(JSONObject())
        },
        // Recordings
        "POST /cards/*/recording" to { call, (id) ->
            val card = store.card(id.toLong())
            val (fileName, bytes) = call.parts["recording"] ?: throw Http(422, "The recording file is missing.")
            val name = fileName ?: "recording.wav"
            val metadata = call.parts["capture_metadata"]?.second?.let { JSONObject(String(it)) }
            val uploadId = store.newId()
            val url = store.addFile("uploads/$uploadId/$name", if (name.endsWith(".wav")) "audio/wav" else "audio/mp4", bytes)
            store.uploads += StandInStore.Upload(uploadId, call.user.id, card.id, name, url, store.now, metadata)
            data(JSONObject().put("card", store.cardJson(call.user, card)))
        },
        "DELETE /cards/*/recording" to { call, (id) ->
            val card = store.card(id.toLong())
            store.uploadsOf(call.user, card).forEach { upload ->
                store.files.remove(upload.url.removePrefix("$ORIGIN/files/"))
                store.uploads -= upload
            }
            data(JSONObject().put("card", store.cardJson(call.user, card)))
        },
        "POST /cards/*/recording-request" to { call, (id) ->
            val card = store.card(id.toLong())
            store.recordingRequests += call.user.id to card.id
            data(JSONObject().put("card", store.cardJson(call.user, card)))
        },
        "GET /recording-quality" to { _, _ ->
            val thresholds = JSONObject()
            listOf(
                "near_rail" to 0.99, "clipped_fraction" to 0.01, "quiet_rms" to 0.005, "speech_rms" to 0.02, "voiced_correlation" to 0.6,
                "min_voice_hz" to 70.0, "max_voice_hz" to 500.0, "max_zero_crossing" to 0.25, "analysis_rate_hz" to 8000.0, "frame_ms" to 40.0,
                "hop_ms" to 20.0, "min_speech_seconds" to 0.25, "min_speech_fraction" to 0.15, "calibration_seconds" to 1.0,
                "background_voice_fraction" to 0.3, "background_rms_ratio" to 0.8, "duration_min_seconds" to 0.4, "duration_max_seconds" to 15.0,
                "duration_min_per_syllable" to 0.15, "duration_max_per_syllable" to 1.5, "duration_padding_seconds" to 2.0,
                "reference_min_ratio" to 0.4, "reference_max_ratio" to 3.0, "config_max_age_seconds" to 300.0,
            ).forEach { (key, value) -> thresholds.put(key, value) }
            data(JSONObject().put("contract_version", 1).put("revision", "stand-in-1").put("thresholds", thresholds))
        },
        // Guided chapters, v1
        "GET /situation-chapters" to { call, _ -> data(JSONArray(store.guided.map { store.guidedSummaryJson(call.user, it) })) },
        "GET /situation-chapters/*/play" to { call, (slug) ->
            val chapter = store.guidedChapterJson(call.user, store.guidedChapter(slug))
            data(JSONObject().put("chapter", chapter).put("generation", chapter.getLong("generation")))
        },
        "POST /situation-chapters/*/start" to { call, (slug) ->
            val chapter = store.guidedChapter(slug)
            val progress = store.progress(call.user, slug)
            conflictCheck(progress, call.json)
            if (progress.status == "not_started") progress.status = "in_progress"
            if (progress.activityId == null) store.currentActivity(chapter, progress).let {
                progress.activityId = it.getString("id")
                progress.sectionId = it.getString("section_id")
            }
            progress.chapterVersion = call.json.optInt("chapter_version", progress.chapterVersion)
            progress.updatedAt = store.now
            progressAnswer(progress)
        },
        "POST /situation-chapters/*/reset" to { call, (slug) ->
            val old = store.progress(call.user, slug)
            conflictCheck(old, call.json)
            val fresh = StandInStore.Progress(generation = old.generation + 1, chapterVersion = store.guidedChapter(slug).getInt("version"))
            store.progress[call.user.id to slug] = fresh
            data(JSONObject().put("generation", fresh.generation))
        },
        "POST /admin/situation-chapters/*/previous-step" to { call, (slug) ->
            val chapter = store.guidedChapter(slug)
            val progress = store.progress(call.user, slug)
            conflictCheck(progress, call.json)
            val activities = store.activities(chapter)
            val index = activities.indexOfFirst { it.getString("id") == store.currentActivity(chapter, progress).getString("id") }
            val previous = activities[maxOf(0, index - 1)]
            progress.activityId = previous.getString("id")
            progress.sectionId = previous.getString("section_id")
            progress.completed = progress.completed - previous.getString("id")
            progress.status = "in_progress"
            progress.cursor = 0
            progress.updatedAt = store.now
            progressAnswer(progress)
        },
        "PUT /situation-chapters/*/activities/*/progress" to { call, (slug, _) ->
            store.guidedChapter(slug)
            val progress = store.progress(call.user, slug)
            val body = call.json
            conflictCheck(progress, body)
            progress.chapterVersion = body.optInt("chapter_version", progress.chapterVersion)
            progress.status = body.optString("status", progress.status)
            progress.sectionId = if (body.isNull("section_id")) null else body.getString("section_id")
            progress.activityId = if (body.isNull("activity_id")) null else body.getString("activity_id")
            progress.cursor = body.optInt("activity_cursor")
            progress.completed = body.optJSONArray("completed_activity_ids").strings().distinct()
            progress.checkpoint = body.optJSONObject("checkpoint") ?: JSONObject()
            progress.updatedAt = store.now
            progressAnswer(progress)
        },
        "GET /situation-chapters/*/reviews/schedule" to { call, (slug) ->
            store.guidedChapter(slug)
            val reviews = store.skillReviews.filter { it.userId == call.user.id && it.slug == slug }.sortedBy { it.dueAt }
            data(JSONObject().put("reviews", JSONArray(reviews.map {
                JSONObject().put("id", it.id).put("target_label", it.targetLabel).put("skill_type", it.skillType)
                    .put("due_at", store.iso(it.dueAt)).put("is_due", it.dueAt <= store.now).put("successful_reviews", it.successes)
                    .put("lapse_count", it.lapses).put("confidence_source", it.confidenceSource).put("counter_history", it.history)
            })))
        },
        "POST /situation-chapters/*/attempts" to { call, (slug) ->
            val chapter = store.guidedChapter(slug)
            val body = call.json
            conflictCheck(store.progress(call.user, slug), body)
            val attempt = StandInStore.Attempt("attempt-${store.newId()}", call.user.id, slug, body)
            store.attempts += attempt
            val memory = body.optString("memory_self_grade").ifBlank { null }
            val pronunciation = body.optString("pronunciation_self_grade").ifBlank { null }
            val correct = when {
                body.has("final_correct") -> body.getBoolean("final_correct")
                body.has("first_attempt_correct") -> body.getBoolean("first_attempt_correct")
                else -> (memory ?: pronunciation ?: "good") in setOf("good", "easy")
            }
            // Each attempt on an item moves its skill review: a success pushes it out, a miss brings it back soon.
            val targetId = body.optString("learning_item_id").ifBlank { null } ?: body.optString("sentence_id").ifBlank { null } ?: body.getString("activity_id")
            val content = chapter.getJSONObject("content")
            val target = (content.getJSONArray("learning_items").objects() + content.getJSONArray("sentences").objects()).firstOrNull { it.getString("id") == targetId }
            val skill = if (pronunciation != null) "tone_production" else skillTypes[body.getString("exercise_type")] ?: "text_recognition"
            val review = store.skillReviews.firstOrNull { it.userId == call.user.id && it.slug == slug && it.targetId == targetId && it.skillType == skill }
                ?: StandInStore.SkillReview(store.newId(), call.user.id, slug, targetId,
                    target?.let { "${it.getString("cantonese")} (${it.getString("english")})" } ?: targetId, skill, store.now).also { store.skillReviews += it }
            review.confidenceSource = when {
                pronunciation != null -> "learner_pronunciation"
                memory != null -> "learner_recall_grade"
                else -> "answer_correctness"
            }
            if (correct) review.successes++ else review.lapses++
            review.dueAt = store.now + if (correct) 86_400_000L shl minOf(review.successes - 1, 8) else 600_000L
            review.history += if (correct) "✓" else "✗"
            data(JSONObject().put("attempt", JSONObject().put("id", attempt.id)
                .put("feedback", if (correct) "Correct." else "Not quite. This one comes back soon.")
                .put("review_variant", if (correct) JSONObject.NULL else "repeat_later")))
        },
        // Guided chapters, v2 (also served under /api/v2)
        "GET /guided-chapters/*/session" to { call, (slug) -> conditional(call, store.guidedV2Json(call.user, store.guidedChapter(slug))) },
        "GET /guided-chapters/*/manifest" to { call, (slug) -> conditional(call, store.guidedV2Json(call.user, store.guidedChapter(slug), withStep = false)) },
        "GET /guided-chapters/*/steps/*" to { call, (slug, key) -> conditional(call, store.guidedV2Json(call.user, store.guidedChapter(slug), key)) },
        "PUT /resources/*/flashcard" to { call, (id) ->
            val item = store.guided.flatMap { it.getJSONObject("content").let { c -> c.getJSONArray("learning_items").objects() + c.getJSONArray("sentences").objects() } }
                .firstOrNull { it.getString("id") == id } ?: throw Http(404, "Resource not found.")
            val starred = call.json.getBoolean("starred")
            if (item.has("card_id")) {
                val key = call.user.id to item.getLong("card_id")
                if (starred) store.stars += key else store.stars -= key
            } else {
                if (starred) store.resourceStars += call.user.id to id else store.resourceStars -= call.user.id to id
            }
            data(JSONObject().put("state", JSONObject().put("starred", store.isResourceStarred(call.user, item))))
        },
        // Admin: recordings
        "GET /admin/recordings" to { call, _ ->
            val cards = store.cardsFor(call.user)
            fun status(card: StandInStore.Card) = when {
                store.recordingsOf(card).isNotEmpty() -> "complete"
                store.recordingRequests.any { it.second == card.id } -> "requested"
                else -> "available"
            }
            val tab = call.param("tab") ?: "requested"
            val q = call.param("q")?.trim().orEmpty()
            val shown = cards.filter { tab == "all" || status(it) == tab }.filter {
                q.isEmpty() || listOf(it.sourceText, it.translation, it.jyutping).any { text -> text.contains(q, ignoreCase = true) }
            }
            val missing = cards.filter { store.recordingsOf(it).isEmpty() }
            data(JSONObject().put("tab", tab).put("all_count", cards.size).put("requested_count", cards.count { status(it) == "requested" })
                .put("complete_count", cards.count { status(it) == "complete" }).put("missing_count", missing.size)
                .put("cards", JSONArray(shown.map { card ->
                    JSONObject().put("catalog_item", store.catalogJson(card)).put("status", status(card))
                        .put("admin_comments", JSONArray(store.comments.filter { it.cardId == card.id }.map(store::commentJson)))
                        .put("recordings", store.cardJson(call.user, card).getJSONArray("admin_recordings"))
                }))
                .put("missing_card", (missing.firstOrNull { status(it) == "requested" } ?: missing.firstOrNull())?.let { store.cardJson(call.user, it) } ?: JSONObject.NULL))
        },
        "POST /admin/recordings/comment" to { call, _ ->
            val card = store.card(call.json.getLong("catalog_item_id"))
            val body = call.json.getString("body").trim()
            if (body.isEmpty()) throw Http(422, "The comment is empty.")
            store.comments += StandInStore.Comment(card.id, call.json.optString("kind", "public"), body, call.user.name)
            data(JSONObject().put("catalog_item", store.catalogJson(card)))
        },
        "POST /admin/recordings" to { call, _ ->
            val card = store.card(call.parts["catalog_item_id"]?.second?.let { String(it).toLong() } ?: throw Http(422, "The catalog item is missing."))
            val (fileName, bytes) = call.parts["recording"] ?: throw Http(422, "The recording file is missing.")
            val name = fileName ?: "recording.wav"
            val url = store.addFile("recordings/${store.newId()}/$name", if (name.endsWith(".wav")) "audio/wav" else "audio/mp4", bytes)
            store.addRecording(card, call.user.name, url)
            // A reference recording answers every learner's request for one.
            store.recordingRequests.removeAll { it.second == card.id }
            data(JSONObject().put("catalog_item", store.catalogJson(card)))
        },
        "DELETE /admin/recordings/*" to { _, (id) ->
            val recording = store.adminRecordings.firstOrNull { it.id == id.toLong() } ?: throw Http(404, "Recording not found.")
            store.adminRecordings -= recording
            store.files.remove(recording.url.removePrefix("$ORIGIN/files/"))
            data(JSONObject())
        },
        // Admin: feedback
        "GET /admin/feedback" to { call, _ ->
            val status = call.param("status") ?: "new"
            val counts = JSONObject().apply { statuses.forEach { s -> put(s, store.feedback.count { it.status == s }) } }
            data(JSONObject().put("status", status).put("counts", counts)
                .put("feedback", JSONArray(store.feedback.filter { it.status == status }.sortedByDescending { it.createdAt }.map(::feedbackJson))))
        },
        "PATCH /admin/feedback/*" to { call, (id) ->
            val item = store.feedback.firstOrNull { it.id == id.toLong() } ?: throw Http(404, "Feedback not found.")
            val status = call.json.getString("status")
            if (status !in statuses) throw Http(422, "Unknown status.")
            item.status = status
            data(JSONObject().put("feedback", feedbackJson(item)))
        },
        // Learner feedback
        "POST /feedback" to { call, _ ->
            val body = call.json
            val message = body.getString("message").trim()
            if (message.isEmpty()) throw Http(422, "Please write a message.")
            store.feedback += StandInStore.Feedback(store.newId(), call.user.id, message, body.optString("kind", "general"), "android",
                body.optString("app_version").ifBlank { null }, "new", store.now,
                if (body.has("chapter_id")) store.chapter(body.getLong("chapter_id")).id else null,
                if (body.has("card_id")) store.card(body.getLong("card_id")).id else null, body.optJSONObject("context"))
            data(JSONObject())
        },
    )

    private fun openInvitation(token: String): StandInStore.Invitation {
        val invitation = store.invitations.firstOrNull { it.token == token } ?: throw Http(404, "This invitation was not found.")
        if (invitation.acceptedBy != null) throw Http(410, "This invitation has already been used.")
        if (invitation.expiresAt < store.iso(store.now)) throw Http(410, "This invitation has expired.")
        return invitation
    }
}
