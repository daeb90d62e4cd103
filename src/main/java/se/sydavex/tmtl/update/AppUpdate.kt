package se.sydavex.tmtl.update

/**
 * A newer build offered by the update manifest. url is absolute; sha256 is lower-case hex.
 * An installed version below minSupportedVersion must update.
 */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersion: Long,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String? = null,
)
