package com.drarano

object ApiConfig {

    /** The system property `com.drarano.api.base` points runs and tests at a server on this machine. */
    val BASE_URL: String get() = System.getProperty("com.drarano.api.base") ?: "https://api.example"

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
