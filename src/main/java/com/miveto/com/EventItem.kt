/*
 * Event record deserialized with Gson, whose SerializedName maps snake_case keys such as
 * image_url. Only drmKey is nullable.
 */
package com.miveto.com

import com.google.gson.annotations.SerializedName

data class EventItem(
    val id: Int,
    val title: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("stream_url") val streamUrl: String,
    @SerializedName("drm_key") val drmKey: String? = null,
    val status: String
)
