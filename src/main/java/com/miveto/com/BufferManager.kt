package com.miveto.com

import android.content.Context

/**
 * Player buffer mode: 0 fast, 1 standard, 2 heavy. Kept in its own preferences file, so logging out
 * does not reset it.
 */
object BufferManager {
    private const val PREF_BUFFER = "firego_buffer"

    fun getBufferMode(context: Context): Int {
        return context.getSharedPreferences(PREF_BUFFER, Context.MODE_PRIVATE)
            .getInt("BUFFER_MODE", 1) // Por defecto estándar
    }

    fun saveBufferMode(context: Context, mode: Int) {
        context.getSharedPreferences(PREF_BUFFER, Context.MODE_PRIVATE)
            .edit().putInt("BUFFER_MODE", mode).apply()
    }
}
