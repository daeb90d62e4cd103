/*
 * Persists a single admin-mode flag in private, unencrypted shared preferences, read by
 * isAdminMode and written by setAdminMode.
 */
package se.sydavex.tmtl.data

import android.content.Context
import android.content.SharedPreferences

class UserModeStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("tmtl_preferences", Context.MODE_PRIVATE)

    /**
     * Until a value has been saved, admin mode reads as on.
     */
    fun isAdminMode(): Boolean = preferences.getBoolean(KEY_ADMIN_MODE, true)

    fun setAdminMode(value: Boolean) {
        preferences.edit().putBoolean(KEY_ADMIN_MODE, value).apply()
    }

    private companion object {
        const val KEY_ADMIN_MODE = "admin_mode"
    }
}
