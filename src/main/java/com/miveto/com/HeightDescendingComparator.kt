/*
 * Sorts VideoCandidate values tallest first by comparing b's height against a's, so 1080 comes
 * before 720.
 */
package com.miveto.com

import java.util.Comparator

import kotlin.comparisons.compareValues

class HeightDescendingComparator : Comparator<VideoCandidate> {
    override fun compare(a: VideoCandidate, b: VideoCandidate): Int {
        return compareValues(b.height, a.height)
    }
}
