/*
 * Carries a success flag and a profile that may be null.
 */
package com.miveto.com

data class ProfileResponse(
    val success: Boolean,
    val profile: UserProfile?
)
