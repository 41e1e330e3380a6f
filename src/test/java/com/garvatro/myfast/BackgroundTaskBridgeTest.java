/*
 * Drives BackgroundTaskBridge under Robolectric through a WidgetHost. Each test calls the module
 * as the app's JavaScript would, then polls the widget's label, timer and status texts until they
 * reach an expected state. The module redraws on a timer about once a second, so checks either
 * wait with host.await or sleep past a tick, and times are compared with a few seconds of slack.
 * Each test gets a fresh WidgetHost, and stopTicking cancels its timers afterwards so no tick of
 * one test draws into the next.
 */
package com.garvatro.myfast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.RemoteViews;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskBridgeTest {
    /**
     * In milliseconds; products such as back * 24 * HOUR are computed as long because HOUR is
     * long.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * The three texts of a widget that has not been drawn: label, timer and status all empty.
     */
    private static final String[] BLANK = {"", "", ""};

    private final WidgetHost host = new WidgetHost();

    @After
    public void stopTicking() {
        host.stop();
    }

    /** A timer text h:mm:ss in seconds. */
    private static long seconds(String timer) {
        // The hour part may be negative and any width, while minutes and seconds are two digits.
        // For example, 1:05:07 gives 3600 + 300 + 7 = 3907.
        Matcher m = Pattern.compile("(-?\\d+):(\\d\\d):(\\d\\d)").matcher(timer);
        assertTrue(timer, m.matches());
        return Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
    }

    private static void assertNear(long expectedSeconds, String timer) {
        // Five seconds of slack covers the gap between the tick that drew the text and the test
        // reading the clock.
        assertTrue(timer + " vs " + expectedSeconds + " s", Math.abs(seconds(timer) - expectedSeconds) <= 5);
    }

    private static void assertStatus(String word, double expectedPercent, String status) {
        // word goes into the pattern as is, so it must hold no regex signs; the percent must be a
        // whole number.
        Matcher m = Pattern.compile(word + " / (\\d+)%").matcher(status);
        assertTrue(status, m.matches());
        // One point either way, since the expected share comes from a slightly different instant
        // than the drawn one.
        assertTrue(status + " vs " + expectedPercent, Math.abs(Integer.parseInt(m.group(1)) - expectedPercent) <= 1);
    }

    private String[] startManual(WritableNativeMap args, String status) throws InterruptedException {
        host.module.startWidgetForeground(args);
        // Returns the texts once the status matches exactly, or whatever shows after about three
        // seconds, which the caller's asserts then reject.
        return host.await(t -> t[2].equals(status));
    }

    @Test
    public void loadStartsTickingButDrawsNothingUntilAFastIsSaved() throws InterruptedException {
        // scheduleMode is set but no schedule key is given; the test expects nothing drawn and a
        // log line under tag Mickey that mentions schedule.
        WritableNativeMap missingSchedule = new WritableNativeMap();
        missingSchedule.putBoolean("scheduleMode", true);
        missingSchedule.putBoolean("elapsedRemaining", true);
        missingSchedule.putDouble("customStartDate", 0);
        host.module.startWidgetForeground(missingSchedule);
        // Longer than one tick, so any draw that was coming would have happened.
        Thread.sleep(1500);
        assertArrayEquals(BLANK, host.texts());
        assertTrue(ShadowLog.getLogsForTag("Mickey").stream().anyMatch(l -> l.msg.contains("schedule")));

        // Two of sixteen hours is 12.5%, shown as 12.
        startManual(WidgetHost.manualFast(System.currentTimeMillis() - 2 * HOUR, 16, true, "FASTING"), "Fasting / 12%");
        // The app's process ends and React Native starts the module anew: initialize alone draws the saved fast.
        host.module.widgetTimer.cancel();
        // Lets a tick that is already running finish before blanking, so it cannot redraw over the
        // blank layout.
        Thread.sleep(100);
        host.blank();
        host.load();
        assertEquals("Fasting / 12%", host.await(t -> !t[2].isEmpty())[2]);
    }

    @Test
    public void manualFastShowsRemainingTimeAndShare() throws InterruptedException {
        long start = System.currentTimeMillis() - 2 * HOUR;
        String[] texts = startManual(WidgetHost.manualFast(start, 16, true, "FASTING"), "Fasting / 12%");
        assertEquals("Remaining", texts[0]);
        // 16 - 2 = 14 hours left, under the Remaining label because elapsedRemaining is true.
        assertNear(14 * 3600, texts[1]);

        // Same start and length but an eating window, so only the status word changes.
        startManual(WidgetHost.manualFast(start, 16, true, "EATING"), "Eating / 12%");

        WritableNativeMap custom = WidgetHost.manualFast(start, 16, true, "FASTING");
        // customDuration 4 replaces the 16 hours: 2 of 4 hours is 50%, with 2 hours remaining.
        custom.putDouble("customDuration", 4);
        assertNear(2 * 3600, startManual(custom, "Fasting / 50%")[1]);
    }

    @Test
    public void manualNotFastingShowsPlaceholders() throws InterruptedException {
        // With isFasting false, the timer and the status both show dashes, whatever the start.
        String[] texts = startManual(WidgetHost.manualFast(System.currentTimeMillis(), 16, false, "FASTING"), "-- / --");
        assertEquals("-- / --", texts[1]);
        // Each tick sends a layout of the same size, so hours of ticking stay under the update's limit.
        // Measured from a later tick: a tick of the timer that the restart cancelled can still be
        // drawing when the restart sends its blank layout.
        Thread.sleep(1100);
        int size = parcelSize(WidgetServiceShadow.lastViews);
        Thread.sleep(2100);
        assertEquals(size, parcelSize(WidgetServiceShadow.lastViews));
    }

    /**
     * Measures the layout by its serialized size; the Parcel goes back to its pool once read.
     */
    private static int parcelSize(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void manualTimerPadsAndRunsPastTheEnd() throws InterruptedException {
        long start = System.currentTimeMillis() - HOUR - 90 * 1000;
        // Started 1 h 1 min 30 s ago with a 1-hour length: 61.5 / 60 is 102.5%, shown as 102.
        String[] texts = startManual(WidgetHost.manualFast(start, 1, true, "FASTING"), "Fasting / 102%");
        // 90 s past the end: the hour part is 0 and minutes and seconds stay positive.
        assertTrue(texts[1], texts[1].matches("0:01:3\\d"));

        // 1 h 5 min 7 s into 16 hours: 3907 / 57600 s is 6.8%, and the expected 6% shows the
        // fraction is dropped, not rounded.
        start = System.currentTimeMillis() - HOUR - 5 * 60 * 1000 - 7 * 1000;
        WritableNativeMap elapsed = WidgetHost.manualFast(start, 16, true, "FASTING");
        elapsed.putBoolean("elapsedRemaining", false);
        texts = startManual(elapsed, "Fasting / 6%");
        assertEquals("Elapsed", texts[0]);
        // Elapsed counts up from the start; seconds 07 to 19 allow for the ticks between setting
        // the start and reading the text.
        assertTrue(texts[1], texts[1].matches("1:05:(0[7-9]|1\\d)"));
    }

    /**
     * One day of a schedule: window type (0 for fasting and 1 for eating in these tests), then the
     * start and end hour of that day.
     */
    private static WritableNativeArray day(int type, double start, double end) {
        WritableNativeArray day = new WritableNativeArray();
        day.pushInt(type);
        day.pushDouble(start);
        day.pushDouble(end);
        return day;
    }

    @Test
    public void scheduleWalksTheWeekAcrossItsEnd() throws InterruptedException {
        Calendar midnight = Calendar.getInstance();
        // Sunday is 0 and Saturday is 6, the index this test uses into the module's Weekdays.
        int today = midnight.get(Calendar.DAY_OF_WEEK) - 1;
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // One window from noon some days back to noon some days on, through Saturday night: walked
        // forward from Friday or Saturday, back from any other day.
        int back = today >= 5 ? 1 : today + 1;
        // On a Wednesday (3), back is 4 and ahead is 1, so the window runs from Saturday noon to
        // Thursday noon. On a Friday (5), back is 1 and ahead is 2, so it runs from Thursday noon
        // to Sunday noon.
        int ahead = today >= 5 ? 7 - today : 1;
        double start = midnight.getTimeInMillis() - back * 24 * HOUR + 12 * HOUR;
        double end = midnight.getTimeInMillis() + ahead * 24 * HOUR + 12 * HOUR;
        String[] days = host.module.Weekdays;

        // Runs the same checks for a fasting schedule, then an eating one.
        for (int type = 0; type <= 1; type++) {
            WritableNativeMap schedule = new WritableNativeMap();
            for (String name : days) {
                // Every day starts full; the two edge days are then cut to start or end at noon.
                schedule.putArray(name, day(type, 0, 24));
            }
            // The start day, back days ago, wrapped into 0..6; for example, Wednesday minus 4 is
            // index 6, Saturday.
            schedule.putArray(days[(today - back + 7) % 7], day(type, 12, 24));
            // The end day, ahead days on; for example, Friday plus 2 wraps to 0, Sunday.
            schedule.putArray(days[(today + ahead) % 7], day(type, 0, 12));
            WritableNativeMap args = new WritableNativeMap();
            args.putBoolean("scheduleMode", true);
            args.putBoolean("elapsedRemaining", true);
            args.putMap("schedule", schedule);
            args.putDouble("customStartDate", 0);
            host.module.startWidgetForeground(args);

            String word = type == 0 ? "Fasting" : "Eating";
            // Waits for this type's status word; the share is then checked against the walked
            // window.
            String[] texts = host.await(t -> t[2].startsWith(word));
            long now = System.currentTimeMillis();
            assertEquals("Remaining", texts[0]);
            assertNear((long) (end - now) / 1000, texts[1]);
            // The share of the window already passed; halfway through gives 50.
            assertStatus(word, (now - start) / (end - start) * 100, texts[2]);

            // A custom start replaces the one walked to.
            double customStart = now - HOUR;
            args.putBoolean("elapsedRemaining", false);
            args.putDouble("customStartDate", customStart);
            host.module.startWidgetForeground(args);
            texts = host.await(t -> t[0].equals("Elapsed"));
            assertNear(3600, texts[1]);
            // The end stays the walked one, so the share is measured from the custom start, about
            // one hour in.
            assertStatus(word, (now - customStart) / (end - customStart) * 100, texts[2]);

            // The same full-day window on every day has no start or end in the week: it runs from
            // today's midnight to tomorrow's.
            for (String name : days) {
                // args still holds this same schedule map, so overwriting its days here changes
                // what the next start reads.
                schedule.putArray(name, day(type, 0, 24));
            }
            args.putBoolean("elapsedRemaining", true);
            args.putDouble("customStartDate", 0);
            host.module.startWidgetForeground(args);
            texts = host.await(t -> t[0].equals("Remaining"));
            now = System.currentTimeMillis();
            double tomorrow = midnight.getTimeInMillis() + 24 * HOUR;
            assertNear((long) (tomorrow - now) / 1000, texts[1]);
            // The time passed since midnight as a share of 24 hours.
            assertStatus(word, (now - midnight.getTimeInMillis()) / (24.0 * HOUR) * 100, texts[2]);
        }
    }

    @Test
    public void languageAndLabelChangeFromTheNextTick() throws InterruptedException {
        startManual(WidgetHost.manualFast(System.currentTimeMillis() - 2 * HOUR, 16, true, "FASTING"), "Fasting / 12%");
        // Only the next tick shows the new language, hence the wait rather than an immediate read.
        host.module.updateLanguage("fr");
        assertEquals("Restant", host.await(t -> t[2].equals("Jeûne / 12%"))[0]);
        host.module.updateLanguage("de");
        assertEquals("Verbleibende", host.await(t -> t[2].equals("Fasten / 12%"))[0]);

        // Switches the timer to count up from the start, about 2 hours, under the German label.
        host.module.updateElapsedRemaining(false);
        String[] texts = host.await(t -> t[0].equals("Verstrichen"));
        assertNear(2 * 3600, texts[1]);

        host.module.updateLanguage("it");
        // For "it", the test expects all three texts to go blank.
        assertArrayEquals(BLANK, host.await(t -> t[2].isEmpty()));
    }

    @Test
    public void redrawsAtOnceAndRestartsWithOneTimer() throws InterruptedException {
        startManual(WidgetHost.manualFast(System.currentTimeMillis() - 2 * HOUR, 16, true, "FASTING"), "Fasting / 12%");
        // Stops ticking and waits out a running tick, so whatever shows next can only come from
        // updateManualWidget.
        host.module.widgetTimer.cancel();
        Thread.sleep(100);
        host.blank();
        // Draws at once: the texts are read straight after, with no await.
        host.module.updateManualWidget();
        assertEquals("Fasting / 12%", host.texts()[2]);

        host.module.initializeWidgetBridge();
        Timer first = host.module.widgetTimer;
        // A second initialize must cancel the first timer, since scheduling on a cancelled
        // java.util.Timer throws IllegalStateException.
        host.module.initializeWidgetBridge();
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        // The replacement timer keeps drawing the same fast.
        assertEquals("Fasting / 12%", host.await(t -> !t[2].isEmpty())[2]);
    }
}
