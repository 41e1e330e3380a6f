package com.garvatro.myfast;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

/** The home-screen widget that BackgroundTaskBridge draws. */
public class WidgetProvider extends AppWidgetProvider {
    /** Kept across broadcasts, so repeated refresh taps leave one ticking timer. */
    static BackgroundTaskBridge bridge;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the enabled and disabled broadcasts into onEnabled and onDisabled,
        // so it runs for every action.
        super.onReceive(context, intent);
        if ("com.garvatro.myfast.refresh".equals(intent.getAction())) {
            // Brings the widget back from the saved fast, also when the app's process is gone.
            if (bridge == null) {
                bridge = new BackgroundTaskBridge(new ReactApplicationContext(context.getApplicationContext()));
            }
            bridge.initializeWidgetBridge();
        }
    }

    @Override
    public void onEnabled(Context context) {
        setOnHome(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        setOnHome(context, false);
    }

    private static void setOnHome(Context context, boolean onHome) {
        // commit writes before the broadcast returns, so the next tick of a running bridge reads
        // the new flag.
        context.getSharedPreferences("userdata", Context.MODE_PRIVATE).edit()
                .putBoolean("widget_on_home", onHome).commit();
    }
}
