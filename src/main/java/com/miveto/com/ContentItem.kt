package com.miveto.com

import com.google.gson.annotations.SerializedName

/**
 * One movie or series. embed_url holds either a plain URL or a JSON list of servers
 * (see parseServers); episodes are only sent by the details call.
 */
data class ContentItem(
    val id: Int,
    val title: String,
    val type: String,
    @SerializedName("poster_url") val posterUrl: String?,
    @SerializedName("banner_url") val bannerUrl: String?,
    @SerializedName("logo_url") val logoUrl: String?,
    val description: String?,
    @SerializedName("embed_url") val embedUrl: String?,
    @SerializedName("age_rating") val ageRating: String?,
    val year: Int?,
    val categories: List<String>?,
    val cast: List<CastItem>?,
    val episodes: List<Episode>?
)

data class ContentSection(
    val title: String,
    val items: List<ContentItem>
)

data class CastItem(
    val name: String?,
    @SerializedName("photo_url") val photoUrl: String?
)

data class ServerOption(
    val name: String,
    val url: String
)
