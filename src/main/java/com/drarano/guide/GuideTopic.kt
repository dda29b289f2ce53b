/*
 * The three guides; Guides maps each one to a title and steps.
 */
package com.drarano.guide

enum class GuideTopic { PROXY, APP_SPLIT, SITE_SPLIT }
