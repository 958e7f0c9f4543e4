/*
 * Stores the subtitle size, the color as a hex string and the background toggle in a separate
 * private preferences file. Each getter returns a default when nothing has been saved: 16f, white
 * and enabled. getColor turns the stored string into a color int.
 */
package com.miveto.com

import android.content.Context
import android.graphics.Color

object SubtitleManager {
    private const val PREF_NAME = "firego_subtitles"

    fun saveSize(context: Context, size: Float) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putFloat("SUB_SIZE", size).apply()
    }

    fun getSize(context: Context): Float {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getFloat("SUB_SIZE", 16f) // Tamaño por defecto
    }

    fun saveColor(context: Context, colorHex: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString("SUB_COLOR", colorHex).apply()
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot parse, and saveColor
     * stores any string it receives. Callers should therefore save values such as "#RRGGBB" or
     * "#AARRGGBB".
     */
    fun getColor(context: Context): Int {
        val hex = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString("SUB_COLOR", "#FFFFFF") // Blanco por defecto

        // Blanco si el valor guardado es null
        return Color.parseColor(hex ?: "#FFFFFF")
    }

    fun saveBackground(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("SUB_BG", enabled).apply()
    }

    fun hasBackground(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("SUB_BG", true) // Por defecto activado
    }
}
