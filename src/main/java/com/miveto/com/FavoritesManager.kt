package com.miveto.com

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * "Mi Lista". The whole list is stored as one JSON string in its own preferences file, so logging
 * out (which clears "firego_prefs") keeps it.
 */
object FavoritesManager {
    private const val PREF_FAVORITES = "firego_favorites"
    private const val KEY_LIST = "FAVORITES"

    /**
     * Newest first: an added item goes to the front of the list.
     */
    fun getFavorites(context: Context): List<ContentItem> {
        val json = context.getSharedPreferences(PREF_FAVORITES, Context.MODE_PRIVATE)
            .getString(KEY_LIST, null) ?: return emptyList()
        return Gson().fromJson(json, object : TypeToken<List<ContentItem>>() {}.type)
    }

    fun isFavorite(context: Context, id: Int): Boolean {
        return getFavorites(context).any { it.id == id }
    }

    /**
     * Removes the item if its id is already stored, otherwise adds it. Returns the new state.
     */
    fun toggleFavorite(context: Context, item: ContentItem): Boolean {
        val favorites = getFavorites(context).toMutableList()
        val wasFavorite = favorites.removeAll { it.id == item.id }
        if (!wasFavorite) favorites.add(0, item)
        context.getSharedPreferences(PREF_FAVORITES, Context.MODE_PRIVATE)
            .edit().putString(KEY_LIST, Gson().toJson(favorites)).apply()
        return !wasFavorite
    }
}
