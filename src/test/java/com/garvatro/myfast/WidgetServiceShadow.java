// Stand-in for Android's widget service under Robolectric, not project code: Robolectric 4.18.1
// does not shadow updateAppWidget(ComponentName, RemoteViews), the form the module calls, so it is
// forwarded here to every widget of that provider. The last layout sent is kept, as the home screen
// holds it.
package com.garvatro.myfast;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetServiceShadow extends ShadowAppWidgetManager {
    /**
     * Volatile: written on the timer's thread, read on the test thread.
     */
    static volatile RemoteViews lastViews;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        lastViews = views;
        // With no widget of the provider placed, only lastViews changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
