package se.sydavex.tmtl.update

/** What downloadAndInstall did: the installer opened, the install permission is missing, or it failed. */
enum class UpdateInstallResult { STARTED, PERMISSION_REQUIRED, FAILED }
