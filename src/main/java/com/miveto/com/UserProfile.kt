/*
 * Gson model of a user profile, with the device limit and a nested, possibly null list of TvDevice
 * entries.
 */
package com.miveto.com

import com.google.gson.annotations.SerializedName

data class UserProfile(
    val id: Int,
    val email: String,
    val name: String,
    @SerializedName("tv_active") val tvActive: Boolean,
    @SerializedName("tv_code") val tvCode: String?,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("tv_devices") val tvDevices: List<TvDevice>?
)
