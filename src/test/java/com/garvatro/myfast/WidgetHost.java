package com.garvatro.myfast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.Predicate;

/**
 * Does under Robolectric what React Native and the home screen do for the module: places the
 * widget, takes the module from the app's package by its JS name and initializes it.
 */
final class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final int widgetId;
    BackgroundTaskBridge module;

    WidgetHost() {
        // A home screen replaces the whole widget on each update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Places one widget of the app's provider and layout; its id is how the tests read it
        // back.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.appwidget);
        load();
    }

    /** Starts the app's module as React Native does. */
    void load() {
        NativeModule found = null;
        // Each load makes a new context and module; the old module's timer keeps running unless
        // cancelled first.
        for (NativeModule each : new BackgroundTaskPackage().createNativeModules(new ReactApplicationContext(app))) {
            if (each.getName().equals("BackgroundTaskBridge")) {
                found = each;
            }
        }
        // With no module of that name this is null and initialize fails with NullPointerException.
        module = (BackgroundTaskBridge) found;
        module.initialize();
    }

    /** Puts the widget back to its blank layout, as a home screen shows it once the app is gone. */
    void blank() {
        AppWidgetManager.getInstance(app).updateAppWidget(widgetId, new RemoteViews(app.getPackageName(), R.layout.appwidget));
    }

    View view() {
        // With views recreated on each update, this is the view built from the last layout sent.
        return widgets.getViewFor(widgetId);
    }

    /** Label, timer and status as the home screen shows them. */
    String[] texts() {
        View view = view();
        return new String[] {text(view, R.id.timerLabelText), text(view, R.id.timerValue), text(view, R.id.percentValue)};
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits up to three ticks for the widget to show what is wanted, and returns what it shows. */
    String[] await(Predicate<String[]> wanted) throws InterruptedException {
        // Three seconds is three ticks; on timeout the last texts are returned for the caller's
        // assertion to report.
        long end = System.currentTimeMillis() + 3000;
        String[] texts = texts();
        while (!wanted.test(texts) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            texts = texts();
        }
        return texts;
    }

    /** What the app's JavaScript hands in for a manual fast. */
    static WritableNativeMap manualFast(long startDateTimestamp, double hours, boolean isFasting, String windowType) {
        WritableNativeMap args = new WritableNativeMap();
        args.putBoolean("scheduleMode", false);
        args.putBoolean("elapsedRemaining", true);
        args.putDouble("startDateTimestamp", startDateTimestamp);
        args.putDouble("defaultFastTime", hours);
        // 0 leaves defaultFastTime in force; every key is set, since the map stub throws on a key
        // it lacks.
        args.putDouble("customDuration", 0);
        args.putBoolean("isFasting", isFasting);
        args.putString("windowType", windowType);
        return args;
    }

    void stop() {
        module.widgetTimer.cancel();
        if (WidgetProvider.bridge != null) {
            WidgetProvider.bridge.widgetTimer.cancel();
            // Cleared so the next test's refresh builds its own bridge.
            WidgetProvider.bridge = null;
        }
    }
}
