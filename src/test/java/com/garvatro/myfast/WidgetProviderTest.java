/*
 * Exercises WidgetProvider as a home screen would, tapping views of the drawn widget and sending
 * widget broadcasts. After each, it idles Robolectric's main looper so onReceive or the activity
 * start runs before the checks. Each test first starts a 16-hour manual fast begun two hours ago,
 * and stopTicking cancels the module's timer along with any bridge the provider created.
 */
package com.garvatro.myfast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final WidgetHost host = new WidgetHost();

    @After
    public void stopTicking() {
        host.stop();
    }

    private void startFast() throws InterruptedException {
        long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        host.module.startWidgetForeground(WidgetHost.manualFast(twoHoursAgo, 16, true, "FASTING"));
        // Waits for the first drawn status, so the widget holds views to click.
        host.await(t -> !t[2].isEmpty());
    }

    private void click(int id) {
        host.view().findViewById(id).performClick();
        // Delivers the broadcast or activity start that the click's pending intent sent.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void refreshDrawsTheSavedFastOnceTheAppIsGone() throws InterruptedException {
        startFast();
        host.module.widgetTimer.cancel();
        // Only a new ticking bridge can show a language saved after the module stopped.
        host.module.updateLanguage("pt");

        click(R.id.refresh);
        // The Portuguese status can only come from the provider's new bridge, since the module's
        // timer is stopped.
        assertEquals("Jejum / 12%", host.await(t -> t[2].startsWith("Jejum"))[2]);
        BackgroundTaskBridge bridge = WidgetProvider.bridge;
        click(R.id.refresh);
        // The static bridge outlives the broadcast, so a second tap reuses it rather than building
        // another.
        assertSame(bridge, WidgetProvider.bridge);
    }

    @Test
    public void tappingTheWidgetOpensMainActivity() throws InterruptedException {
        startFast();
        click(R.id.container);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertFalse(opened.isFinishing());
    }

    private void send(String action) {
        host.app.sendBroadcast(new Intent(action).setClass(host.app, WidgetProvider.class));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void removingTheWidgetStopsTheTicking() throws InterruptedException {
        SharedPreferences prefs = host.app.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        startFast();
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // The next tick reads the flag, stops the timer and still draws once.
        Thread.sleep(1200);
        host.module.updateLanguage("fr");
        // A language change after the timer stopped must not reach the widget, so the English
        // label stays.
        Thread.sleep(1500);
        assertEquals("Remaining", host.texts()[0]);

        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        // onEnabled stores the flag back as true.
        assertTrue(prefs.getBoolean("widget_on_home", false));
    }
}
