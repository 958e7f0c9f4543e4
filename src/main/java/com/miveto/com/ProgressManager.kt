/*
 * Stores playback progress and each series' last season in one private SharedPreferences file,
 * keyed by caller strings or series ids. Writes use apply, so they reach disk asynchronously, and
 * reads fall back to defaults when nothing was stored.
 */
package com.miveto.com

import android.content.Context

object ProgressManager {
    private const val PREF_PROGRESS = "firego_progress"

    /**
     * Key "ep5" writes "ep5_pos" and "ep5_dur", keeping both values side by side.
     */
    fun saveProgress(context: Context, key: String, position: Long, duration: Long) {
        context.getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE)
            .edit()
            .putLong("${key}_pos", position)
            .putLong("${key}_dur", duration)
            .apply()
    }

    /**
     * Returns 0 when no position was saved, so playback starts from the beginning.
     */
    fun getPosition(context: Context, key: String): Long {
        return context.getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE)
            .getLong("${key}_pos", 0L)
    }

    fun getDuration(context: Context, key: String): Long {
        return context.getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE)
            .getLong("${key}_dur", 0L)
    }

    fun saveLastSeason(context: Context, seriesId: Int, season: Int) {
        context.getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE)
            .edit()
            .putInt("season_$seriesId", season)
            .apply()
    }

    /**
     * -1 signals that no season was saved for this series.
     */
    fun getLastSeason(context: Context, seriesId: Int): Int {
        return context.getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE)
            .getInt("season_$seriesId", -1)
    }
}
