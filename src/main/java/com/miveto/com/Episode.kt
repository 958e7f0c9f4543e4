/*
 * Episode record: season, number, title, thumbnail, and a nullable server list or single url.
 */
package com.miveto.com

data class Episode(
    val s: Int = 1,
    val ep: Int = 1,
    val title: String = "",
    val img: String = "",
    val urls: List<ServerOption>? = emptyList(),
    val url: String? = ""
)
