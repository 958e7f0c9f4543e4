package com.miveto.com

/**
 * Home sections of the last successful load, kept in memory for DetailActivity's similar row.
 */
object AppCache {
    var homeSections: List<ContentSection> = emptyList()
}
