/*
 * Serves the widget list: each bind gets a new ShimmerWidgetFactory for the widget id in the
 * intent's extra, or INVALID_APPWIDGET_ID when the extra is absent.
 */
package com.drarano.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

/** Feeds the widget's list: one [ShimmerWidgetFactory] per placement. */
class ShimmerWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        ShimmerWidgetFactory(
            applicationContext,
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
        )
}
