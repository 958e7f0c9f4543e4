/*
 * Describes a track by label, height, bitrate, Media3 TrackGroup, index and selected flag.
 */
package com.miveto.com

import androidx.media3.common.TrackGroup

data class VideoCandidate(
    val label: String,
    val height: Int,
    val bitrate: Int,
    val mediaTrackGroup: TrackGroup,
    val trackIndex: Int,
    val isSelected: Boolean
)
