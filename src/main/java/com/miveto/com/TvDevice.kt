/*
 * Gson model of one device; JSON last_active fills the nullable lastActive.
 */
package com.miveto.com

import com.google.gson.annotations.SerializedName

data class TvDevice(
    val id: Int,
    val name: String,
    @SerializedName("last_active") val lastActive: String?
)
