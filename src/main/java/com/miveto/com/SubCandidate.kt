/*
 * Describes one selectable track: label, Media3 TrackGroup, index within it, selection.
 */
package com.miveto.com

import androidx.media3.common.TrackGroup

data class SubCandidate(
    val label: String,
    val mediaTrackGroup: TrackGroup,
    val trackIndex: Int,
    val isSelected: Boolean
)
