/*
 * Provides a transparent-to-black vertical gradient and parses an embed string, either a JSON
 * array of server objects or a bare value, into ServerOption entries.
 */
package com.miveto.com

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import org.json.JSONArray
import org.json.JSONObject

fun createHBOBackgroundGradient(): GradientDrawable {
    return GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.TRANSPARENT, Color.BLACK)
    )
}

fun parseServers(rawEmbed: String?): List<ServerOption> {
    if (rawEmbed == null || rawEmbed.isBlank()) return emptyList()
    val servers = mutableListOf<ServerOption>()
    try {
        val trimmed = rawEmbed.trim()
        // Only text wrapped in brackets is parsed as JSON, and any parse error is swallowed, so a
        // malformed array falls through to the fallback below.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            val arr = JSONArray(trimmed)
            for (i in 0 until arr.length()) {
                val obj = arr.get(i)
                if (obj is JSONObject) {
                    // The name prefers server, then name, then a 1-based default, so index 0 with
                    // neither key becomes Servidor 1.
                    val name = obj.optString("server", obj.optString("name", "Servidor ${i + 1}"))
                    val url = obj.optString("url", obj.optString("link", ""))
                    if (url.isNotBlank()) {
                        servers.add(ServerOption(name = name, url = url))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // ignore
    }
    // Non-JSON input, or an array whose entries all lack url and link, yields one entry whose url
    // is the untrimmed raw string.
    if (servers.isEmpty()) {
        servers.add(ServerOption(name = "Servidor Principal", url = rawEmbed))
    }
    return servers
}
