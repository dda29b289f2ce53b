package com.drarano

object ApiConfig {

    val BASE_URL: String = "https://api.example"

    const val PATH_VERSION = "/v1/version"
    const val PATH_ERRORS = "/v1/errors"
    const val PATH_GEO_SOURCES = "/v1/geo/sources"

    /**
     * Paths are relative to BASE_URL. Arguments are inserted as given, so each must be a single
     * path segment.
     */
    fun pathGeoCategories(source: String) = "/v1/geo/$source/categories"
    fun pathGeoFile(source: String, fileName: String) = "/v1/geo/$source/$fileName"
    fun pathGeoBaseFile(fileName: String) = "/v1/geo/base/$fileName"
}
