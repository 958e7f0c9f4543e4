/*
 * Gson model of one channel, mapping the snake_case JSON keys onto nullable properties.
 */
package com.miveto.com

import com.google.gson.annotations.SerializedName

data class TvChannel(
    val id: Int,
    val name: String,
    val category: String?,
    @SerializedName("logo_url") val logoUrl: String?,
    @SerializedName("stream_url") val streamUrl: String?,
    @SerializedName("drm_key") val drmKey: String?
)
