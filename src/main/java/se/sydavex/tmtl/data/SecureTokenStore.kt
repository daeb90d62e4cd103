/*
 * Holds one access token in encrypted preferences: put stores it, clear removes it, and get
 * returns it, or null when none is stored.
 */
package se.sydavex.tmtl.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SecureTokenStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        "tmtl_session",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun get(): String? = preferences.getString(KEY_TOKEN, null)

    fun put(token: String) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following get already sees the new token.
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
    }
}
