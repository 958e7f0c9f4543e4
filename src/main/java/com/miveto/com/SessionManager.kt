/*
 * Keeps the session token and a content-pack flag in one private SharedPreferences file and reads
 * the value again on every call. Writes use apply, so they reach disk asynchronously. logout
 * clears the whole file, so it also resets the pack flag to false.
 */
package com.miveto.com

import android.content.Context

object SessionManager {
    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences("firego_prefs", Context.MODE_PRIVATE)
            .edit().putString("TOKEN", token).apply()
    }

    fun getToken(context: Context): String? {
        return context.getSharedPreferences("firego_prefs", Context.MODE_PRIVATE)
            .getString("TOKEN", null)
    }

    fun logout(context: Context) {
        context.getSharedPreferences("firego_prefs", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    // --- PACK +18 ---

    fun setPack18Enabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("firego_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("PACK_18_ENABLED", enabled).apply()
    }

    fun isPack18Enabled(context: Context): Boolean {
        return context.getSharedPreferences("firego_prefs", Context.MODE_PRIVATE)
            .getBoolean("PACK_18_ENABLED", false) // Por defecto desactivado
    }
}
