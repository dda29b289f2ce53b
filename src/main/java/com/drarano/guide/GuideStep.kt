/*
 * One guide page: title, image, body, plus an optional live-content supplier and action.
 */
package com.drarano.guide

import androidx.annotation.DrawableRes

data class GuideStep(
    val title: String,
    @DrawableRes val illustration: Int,
    val body: String,
    val live: (() -> LiveContent)? = null,
    val action: GuideAction? = null,
)
