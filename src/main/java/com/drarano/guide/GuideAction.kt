/*
 * Pairs a button label with a callback that gets a Context when run.
 */
package com.drarano.guide

import android.content.Context

data class GuideAction(val label: String, val run: (Context) -> Unit)
