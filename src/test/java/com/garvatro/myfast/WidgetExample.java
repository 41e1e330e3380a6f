package com.garvatro.myfast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what React Native and the app's JavaScript would for a 16-hour fast begun two
 * hours ago, and prints the widget as the home screen holds it. Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    @Test
    public void run() throws InterruptedException {
        WidgetHost host = new WidgetHost();
        long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        host.module.startWidgetForeground(WidgetHost.manualFast(twoHoursAgo, 16, true, "FASTING"));
        // Two and a half seconds cover at least one tick, so the printed texts come from a drawn
        // widget.
        Thread.sleep(2500);
        String[] texts = host.texts();
        System.out.println("Widget label:  " + texts[0]);
        System.out.println("Widget timer:  " + texts[1]);
        System.out.println("Widget status: " + texts[2]);
        // Stops the timer so it ticks no more.
        host.stop();
    }
}
