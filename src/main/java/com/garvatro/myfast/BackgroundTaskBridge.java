/*
 * Drives an Android home-screen widget from a React Native app, showing progress through the
 * current fasting or eating window. JavaScript passes settings through startWidgetForeground,
 * updateLanguage and updateElapsedRemaining, which persist them to the "userdata"
 * SharedPreferences. initializeWidgetBridge then starts a one-second Timer whose every tick
 * rereads those preferences and redraws the widget. A tick draws either a weekly schedule, using
 * getStartTime and getEndTime to walk across days to the bounds of the current window, or a manual
 * fast defined by a start time and a duration. The JSON converters let the schedule map be stored
 * as a preference string that the timer thread parses back on each tick.
 */
package com.garvatro.myfast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to JavaScript under the name returned by getName; its public fields hold the inputs of
 * the latest draw and are written both by the timer thread and by bridge calls.
 */
public class BackgroundTaskBridge extends ReactContextBaseJavaModule {

    /**
     * Indexed by Date.getDay(), where 0 is Sunday, and used as the keys of the schedule map.
     */
    public String[] Weekdays = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Epoch milliseconds that replace the computed window start when non-zero; 0 means none was
     * given.
     */
    public double customStartDate;

    /**
     * Maps each Weekdays key to [type, start hour, end hour]; type 0 makes start–end fasting and
     * the rest of the day eating, type 1 the reverse.
     */
    public ReadableMap schedule;
    /**
     * Scratch output of getStartTime and getEndTime: the weekday on which the walk stopped, read
     * back by updateScheduleWidget to count whole days.
     */
    public int dayIndex;

    /**
     * True shows time left until the window ends, false shows time since it began.
     */
    public boolean elapsedRemaining;
    public String lang;
    /**
     * Language code to label key to text, filled by loadMultiLanguages.
     */
    public JSONObject Strings = new JSONObject();

    /**
     * Manual-mode start in epoch milliseconds; manualDuration is also in milliseconds and
     * elapseManualTime is their sum, the planned end.
     */
    public double startManualTime;
    public double manualDuration;
    public double elapseManualTime;
    /**
     * Compared against "FASTING"; any other value is labelled as eating.
     */
    public String windowType;

    /**
     * initializeWidgetBridge cancels the previous timer before replacing it, so restarts don't
     * stack ticks.
     */
    public Timer widgetTimer;


    public BackgroundTaskBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        // React Native calls this once the module is set up, so the widget loop starts without
        // waiting for JavaScript.
        Log.d("Mickey", "initialize");
        initializeWidgetBridge();
    }

    @Override
    public void invalidate() {
        // React Native tears the module down, e.g. on a reload: its timer stops with it.
        if (widgetTimer != null) {
            widgetTimer.cancel();
        }
    }

    @Override
    public String getName() {
        return "BackgroundTaskBridge";
    }

    /**
     * Rebuilds the five language tables on each call; put replaces existing keys, so the repeated
     * calls from initializeWidgetBridge leave one entry per code. A code not listed here makes the
     * label lookups in both update methods throw, which they catch.
     */
    public void loadMultiLanguages() {
        JSONObject English = new JSONObject();
        try {
            English.put("elapsed","Elapsed");
            English.put("remaining","Remaining");
            English.put("started", "Started");
            English.put("eating", "Eating");
            English.put("fasting", "Fasting");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject French = new JSONObject();
        try {
            French.put("elapsed","Durée");
            French.put("remaining","Restant");
            French.put("started", "Commencé");
            French.put("eating", "Mangeant");
            French.put("fasting", "Jeûne");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject Portuguese = new JSONObject();
        try {
            Portuguese.put("elapsed","Transcorrido");
            Portuguese.put("remaining","Restante");
            Portuguese.put("started", "Iniciado");
            Portuguese.put("eating", "Comendo");
            Portuguese.put("fasting", "Jejum");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject German = new JSONObject();
        try {
            German.put("elapsed","Verstrichen");
            German.put("remaining","Verbleibende");
            German.put("started", "Gestartet");
            German.put("eating", "Essen");
            German.put("fasting", "Fasten");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject Spanish = new JSONObject();
        try {
            Spanish.put("elapsed","Transcurrido");
            Spanish.put("remaining","Restante");
            Spanish.put("started", "Iniciado");
            Spanish.put("eating", "Comiendo");
            Spanish.put("fasting", "Ayunando");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Strings.put("en", English);
            Strings.put("fr", French);
            Strings.put("pt", Portuguese);
            Strings.put("de", German);
            Strings.put("es", Spanish);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Synchronized because a tick still running after initializeWidgetBridge restarts the timer
    // would otherwise walk dayIndex at the same time as the new timer's first tick.
    private synchronized void updateScheduleWidget() {
        RemoteViews views;
        String timer = "";
        String timerLabel = "";
        String status= "";

        Date date = new Date();
        // Fractional hours since local midnight, e.g. 14:30:36 gives 14 + 0.5 + 0.01 = 14.51.
        double hoursSinceMidnight = date.getHours() + ((double) date.getMinutes())/60 + ((double) date.getSeconds())/60/60;
        int dayNum = date.getDay();

        // A missing weekday key makes this throw out of the method, ending the tick in the timer
        // task's catch.
        ReadableArray dayArray = schedule.getArray(Weekdays[dayNum]);
        int type = dayArray.getInt(0);
        double startDouble = dayArray.getDouble(1);
        double endDouble = dayArray.getDouble(2);

        // Type 0 means fasting inside [start, end) and eating outside; type 1 swaps them. With
        // type 0 and [20, 24], 21.0 gives fasting and 9.0 gives eating.
        String action = "fasting";
        if (type == 0) {
            if (hoursSinceMidnight < startDouble) {
                action = "eating";
            } else if (hoursSinceMidnight >= startDouble) {
                if (hoursSinceMidnight < endDouble) {
                    action = "fasting";
                } else {
                    action = "eating";
                }
            }
        } else {
            if (hoursSinceMidnight < startDouble) {
                action = "fasting";
            } else if (hoursSinceMidnight >= startDouble) {
                if (hoursSinceMidnight < endDouble) {
                    action = "eating";
                } else {
                    action = "fasting";
                }
            }
        }

        dayIndex = dayNum;
        // Walks back to the hour the current window began, leaving dayIndex on that day.
        double findPreviousStartTime = getStartTime(dayNum, hoursSinceMidnight, -1);
        // Days back, wrapped into 0–6: today Sunday (0) with the start found on Saturday (6) gives
        // 0 − 6 = −6, then +7 = 1.
        int daysSince = dayNum - dayIndex;
        if (daysSince < 0) {
            daysSince = daysSince + 7;
        }
        // Today's midnight, minus daysSince days, plus the start hour. Trace: Tuesday 08:00,
        // Tuesday type 0 [0, 12], Monday type 0 [20, 24]; the walk returns 20 on Monday, so the
        // start is Monday 20:00.
        double previousStartTimestamp = date.getTime() - hoursSinceMidnight*60*60*1000 - daysSince*24*60*60*1000 + findPreviousStartTime*60*60*1000;
        if (this.customStartDate != 0) {
            previousStartTimestamp = customStartDate;
        }

        dayIndex = dayNum;
        // Forward walk; days ahead are dayIndex − dayNum, wrapped, e.g. Monday (1) found from
        // Saturday (6) gives −5 + 7 = 2. In the Tuesday trace, 8 < 12 returns 12 on Tuesday
        // itself, so the end is Tuesday 12:00.
        double findNextEndTime = getEndTime(dayNum, hoursSinceMidnight, -1);
        daysSince = dayIndex - dayNum;
        if (daysSince < 0) {
            daysSince = daysSince + 7;
        }
        double nextEndTimestamp = date.getTime() - hoursSinceMidnight*60*60*1000 + daysSince*24*60*60*1000 + findNextEndTime*60*60*1000;

        // Share of the window gone, truncated to a whole percent: in the trace 12 h of 16 h gives
        // "75%". With customStartDate set, the start comes from it while the end still comes from
        // the schedule.
        String percentValue = String.valueOf(((int) ((date.getTime() - previousStartTimestamp)/ (nextEndTimestamp-previousStartTimestamp)*100))) + "%";

        try {
            if (this.elapsedRemaining) {
                timerLabel = Strings.getJSONObject(this.lang).getString("remaining");
                // The (int) cast applies to the millisecond difference before the division, giving
                // whole seconds s; hours are s/3600 unpadded, and minutes and seconds get a
                // leading "0" when below 10. For example, 11107 s prints "3:05:07".
                timer = "" + (((int) (nextEndTimestamp- date.getTime())/1000)/3600) + ':' + ((((int) (nextEndTimestamp- date.getTime())/1000)%3600)/60 < 10 ? '0' : "") + ((((int) (nextEndTimestamp- date.getTime())/1000)%3600)/60) + ':' + ((((int) (nextEndTimestamp- date.getTime())/1000)%60) < 10 ? '0' : "") + (((int) (nextEndTimestamp- date.getTime())/1000)%60);
            } else {
                timerLabel = Strings.getJSONObject(this.lang).getString("elapsed");
                // The same formatting, applied to the time since previousStartTimestamp.
                timer = "" + (((int) (date.getTime() - previousStartTimestamp)/1000)/3600) + ':' + ((((int) (date.getTime() - previousStartTimestamp)/1000)%3600)/60 < 10 ? '0' : "") + ((((int) (date.getTime() - previousStartTimestamp)/1000)%3600)/60) + ':' + ((((int) (date.getTime() - previousStartTimestamp)/1000)%60) < 10 ? '0' : "") + (((int) (date.getTime() - previousStartTimestamp)/1000)%60);
            }

            // If lang has no table, the lookup for timerLabel throws first, so timer and status
            // stay empty and the widget shows only " / " and the percentage.
            status = Strings.getJSONObject(this.lang).getString(action);
        } catch (Exception e) {
            Log.d("Mickey", String.valueOf(e));
        }

        // A fresh RemoteViews each tick, sent through the ComponentName to every instance of
        // WidgetProvider.
        views = new RemoteViews(getReactApplicationContext().getPackageName(), R.layout.appwidget);
        // Click targets are attached again because updateAppWidget replaces the widget's whole
        // view set.
        registerButtonTask(views);

        views.setTextViewText(R.id.timerLabelText, timerLabel);
        views.setTextViewText(R.id.timerValue, timer);
        views.setTextViewText(R.id.percentValue, status + " / " + percentValue);
        Log.d("Mickey", String.valueOf(timer));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getReactApplicationContext());
        ComponentName thisWidget = new ComponentName(getReactApplicationContext(), WidgetProvider.class);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    @ReactMethod
    public void updateManualWidget() {
        RemoteViews views;

        String timer = "", timerLabel = "", status = "";
        double per;
        Date date = new Date();

        // Fraction of the planned fast done: a start at 08:00, a 16 h duration and now at 20:00
        // give 12/16, shown as "75%". After the planned end it passes 100%.
        per = (date.getTime() - this.startManualTime) / (elapseManualTime - this.startManualTime);
        String percentValue = String.valueOf(((int) (per *100))) + "%";

        try {
            if (this.elapsedRemaining) {
                timerLabel = Strings.getJSONObject(this.lang).getString("remaining");
                // Once the end has passed the difference is negative; hours keep the sign from
                // truncating division, while Math.abs prints minutes and seconds as magnitudes.
                // For example, −3725 s gives −1, 2 and 5, printed "-1:02:05", and −125 s prints
                // "0:02:05".
                timer = "" + ((int) (elapseManualTime - date.getTime())/1000)/3600 + ':' + ((Math.abs((int) (elapseManualTime - date.getTime())/1000)%3600)/60 < 10 ? '0' : "") + Math.abs((((int) (elapseManualTime - date.getTime())/1000)%3600)/60) + ':' + (Math.abs(((int) (elapseManualTime - date.getTime())/1000)%60) < 10 ? '0' : "") + Math.abs(((int) (elapseManualTime - date.getTime())/1000)%60);
            } else {
                timerLabel = Strings.getJSONObject(this.lang).getString("elapsed");
                timer = "" + ((int) (date.getTime() - this.startManualTime)/1000)/3600 + ':' + ((((int) (date.getTime() - this.startManualTime)/1000)%3600)/60 < 10 ? '0' : "") + (((((int) (date.getTime() - this.startManualTime)/1000)%3600)/60)) + ':' + ((((int) (date.getTime() - this.startManualTime)/1000)%60) < 10 ? '0' : "") + ((((int) (date.getTime() - this.startManualTime)/1000)%60));
            }

            // If windowType was never set, the resulting NullPointerException is caught below and
            // status stays empty.
            if (this.windowType.equals("FASTING")) {
                status = Strings.getJSONObject(this.lang).getString("fasting") + " / " + percentValue;
            } else {
                status = Strings.getJSONObject(this.lang).getString("eating") + " / " + percentValue;
            }
        } catch (Exception e) {
            Log.d("Mickey", String.valueOf(e));
        }
        Log.d("Mickey", String.valueOf(timer));
        views = new RemoteViews(getReactApplicationContext().getPackageName(), R.layout.appwidget);
        registerButtonTask(views);

        views.setTextViewText(R.id.timerLabelText, timerLabel);
        views.setTextViewText(R.id.timerValue, timer);
        // Here status already carries the percentage, unlike the schedule path, which appends it
        // when setting the text.
        views.setTextViewText(R.id.percentValue, status);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getReactApplicationContext());
        ComponentName thisWidget = new ComponentName(getReactApplicationContext(), WidgetProvider.class);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * The refresh button sends a broadcast with the refresh action to WidgetProvider, and a tap
     * elsewhere on the container opens MainActivity.
     */
    public void registerButtonTask(RemoteViews views) {
        // Register an onClickListener
        Intent intent = new Intent(getReactApplicationContext(), WidgetProvider.class);
        intent.setAction("com.garvatro.myfast.refresh");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getReactApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh, pendingIntent);

        Intent openApp = new Intent(getReactApplicationContext(), MainActivity.class);
        openApp.setAction("com.garvatro.myfast.open");
        PendingIntent openAppIntent = PendingIntent.getActivity(getReactApplicationContext(), 0, openApp, 0);
        views.setOnClickPendingIntent(R.id.container, openAppIntent);
    }

    /**
     * Called from initialize, from startWidgetForeground and from JavaScript; before starting the
     * loop it pushes a bare layout with no text set, which resets the widget until the first tick
     * draws.
     */
    @ReactMethod
    public void initializeWidgetBridge() {
        Log.d("Mickey", "initializeWidgetBridge");
        final Context context = getReactApplicationContext();

        if (widgetTimer != null) {
            widgetTimer.cancel();
        }

        RemoteViews view = new RemoteViews(getReactApplicationContext().getPackageName(), R.layout.appwidget);
        // Labels have to be loaded before the first tick, which is scheduled with zero delay.
        loadMultiLanguages();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetName = new ComponentName(context, WidgetProvider.class);
        appWidgetManager.updateAppWidget(widgetName, view);

        try {
            widgetTimer = new Timer();

            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Preferences are reread on every tick, so writes from updateLanguage or
                    // updateElapsedRemaining show within about a second without a restart.
                    SharedPreferences pref = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);

                    // The key defaults to true when never written; cancelling stops later ticks,
                    // but this tick still goes on to draw.
                    if (!pref.getBoolean("widget_on_home", true)) {
                        widgetTimer.cancel();
                    }

                    // saved stays false until startWidgetForeground first commits, so ticks before
                    // that draw nothing.
                    boolean saved = pref.getBoolean("saved", false);
                    elapsedRemaining = pref.getBoolean("elapsedRemaining", true);
                    lang = pref.getString("language", "en");

                    if (saved) {
                        boolean scheduleMode = pref.getBoolean("scheduleMode", false);
                        if (scheduleMode) {
                            try {
                                // A parse or lookup failure is logged and skips this tick's draw;
                                // the next tick tries again.
                                schedule = convertJsonToMap(new JSONObject(pref.getString("schedule", "")));
                                customStartDate = pref.getLong("customStartDate", 0);
                                updateScheduleWidget();
                            } catch (Exception e) {
                                Log.d("Mickey", String.valueOf(e));
                            }
                        } else {
                            startManualTime = pref.getLong("start", 0);
                            manualDuration = pref.getLong("duration", 0);
                            boolean isFasting = pref.getBoolean("isFasting", false);
                            windowType = pref.getString("windowType", "");
                            // Planned end in epoch ms, e.g. a 16 h fast adds 57,600,000 to the
                            // start.
                            elapseManualTime = startManualTime + manualDuration;
                            if (isFasting) {
                                updateManualWidget();
                            } else {
                                // When not fasting in manual mode, placeholders are drawn on a
                                // fresh layout, so actions don't pile up across ticks.
                                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.appwidget);
                                view.setTextViewText(R.id.timerValue, "-- / --");
                                view.setTextViewText(R.id.percentValue, "-- / --");
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                ComponentName widgetName = new ComponentName(context, WidgetProvider.class);
                                appWidgetManager.updateAppWidget(widgetName, view);
                            }
                        }
                    }
                }
            };
            // First run immediately, then every 1000 ms on the Timer's own background thread.
            widgetTimer.scheduleAtFixedRate(doAsynchronousTask, 0, 1000);
        } catch (Exception e) {
            Log.d("Mickey", String.valueOf(e));
        }
    }

    /**
     * Only persists the code; the running timer picks it up on its next tick.
     */
    @ReactMethod
    public void updateLanguage(String lang) {
        SharedPreferences pref = getReactApplicationContext().getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("language", lang);
        editor.commit();
    }

    /**
     * Persists the display choice only; the timer reads it on its next tick.
     */
    @ReactMethod
    public void updateElapsedRemaining(final Boolean elapsedRemaining) {
        SharedPreferences pref = getReactApplicationContext().getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("elapsedRemaining", elapsedRemaining);
        editor.commit();
    }

    /**
     * Reads scheduleMode and elapsedRemaining, plus schedule and customStartDate in schedule mode,
     * or startDateTimestamp, defaultFastTime, customDuration, isFasting and windowType otherwise.
     * A missing key throws before commit, so nothing is stored and the timer is not restarted.
     */
    @ReactMethod
    public void startWidgetForeground(final ReadableMap args) {
        try {
            SharedPreferences pref = getReactApplicationContext().getSharedPreferences("userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            boolean scheduleMode = args.getBoolean("scheduleMode");

            editor.putBoolean("saved", true);
            editor.putBoolean("scheduleMode", scheduleMode);
            editor.putBoolean("elapsedRemaining", args.getBoolean("elapsedRemaining"));

            if (scheduleMode) {
                // Also stored as JSON text, since SharedPreferences holds no nested maps; each
                // tick parses it back.
                schedule = args.getMap("schedule");
                JSONObject jsonObject = convertMapToJson(args.getMap("schedule"));
                editor.putString("schedule", jsonObject.toString());
                customStartDate = args.getDouble("customStartDate");
                editor.putLong("customStartDate", (long) customStartDate);
            } else {
                startManualTime = args.getDouble("startDateTimestamp");
                // Hours to milliseconds: 16 becomes 57,600,000. A positive customDuration
                // overrides it after being truncated to whole hours, so 18.5 becomes 18, that is
                // 64,800,000.
                manualDuration = args.getDouble("defaultFastTime") * 60 * 60 * 1000;
                long customDuration = (long) args.getDouble("customDuration");
                if (customDuration > 0) {
                    manualDuration = customDuration * 60 * 60 * 1000;
                }
                editor.putLong("start", (long) startManualTime);
                editor.putLong("duration", (long) manualDuration);
                editor.putBoolean("isFasting", args.getBoolean("isFasting"));
                editor.putString("windowType", args.getString("windowType"));
            }

            // commit writes synchronously, so the restart below sees the new values on its
            // immediate first tick.
            editor.commit();
            initializeWidgetBridge();
        } catch (Exception e) {
            Log.d("Mickey", String.valueOf(e));
        }
    }

    /**
     * Recursively copies a JSONObject into a WritableMap by each value's runtime type; values of
     * any other type, such as Long or JSONObject.NULL, are stored as their toString text.
     */
    private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof  String) {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Inverse of convertJsonToMap; every Number is written as a double, since ReadableMap exposes
     * numbers only as one type.
     */
    private static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    // Walks back through the weekly schedule to the hour the current window began;
    // dayIndex is left on the day where that start was found.
    private double getStartTime(int dayNum, double timeSinceMid, int flagType) {
        // flagType −1 marks the first call, made on today at the current hour. Deeper calls pass
        // the type under which a day's hours outside start–end are in the state being traced, and
        // timeSinceMid is 24 or more there. Sunday's previous day, −1, wraps to 6.
        if (dayNum < 0) {
            dayNum = dayNum + 7;
        }

        dayIndex = dayNum;
        ReadableArray dayArray = schedule.getArray(Weekdays[dayIndex]);
        int type = dayArray.getInt(0);
        double startDouble = dayArray.getDouble(1);
        double endDouble = dayArray.getDouble(2);

        // Four day shapes are handled: a window from midnight to end, a window covering the whole
        // day, a window from start to midnight, and a window inside the day.
        if (startDouble == 0 && endDouble < 24) {
            // On today, before end the current hour is inside the midnight window, so the trace
            // moves to the previous day with the opposite type; after end, the window began at
            // end.
            if (flagType == -1) {
                if (timeSinceMid < endDouble) {
                    return getStartTime(dayIndex - 1, 24, type == 1 ? 0 : 1);
                } else {
                    return endDouble;
                }
            }

            // On an earlier day, a matching type means the hours after end are in the traced
            // state, so it began at end; otherwise it began at 24, the midnight ending that day.
            if (type == flagType) {
                return endDouble;
            } else {
                return 24;
            }
        } else if (startDouble == 0 && endDouble == 24) {
            // timeSinceMid grows by a day for each day walked back through full-day windows.
            if (flagType == -1) {
                return getStartTime(dayIndex - 1, timeSinceMid + 24, type == 1 ? 0 : 1);
            } else {
                if (type == flagType) {
                    return 24;
                } else if (timeSinceMid >= 7 * 24) {
                    // The walk is back on today: every day is this one window, taken to start at
                    // today's midnight.
                    return 0;
                } else {
                    return getStartTime(dayIndex - 1, timeSinceMid + 24, type == 1 ? 0 : 1);
                }
            }
        } else if (startDouble > 0 && endDouble == 24) {
            if (flagType == -1) {
                if (timeSinceMid < startDouble) {
                    // Before start, today's morning is out-of-window, so the previous day is
                    // searched for the same type.
                    return getStartTime(dayIndex - 1, 24, type);
                } else {
                    return startDouble;
                }
            } else {
                // A matching type means [start, 24) is not the traced state, so the window began
                // at the following midnight; otherwise it began at start.
                if (type == flagType) {
                    return 24;
                } else {
                    return startDouble;
                }
            }
        } else {
            if (flagType == -1) {
                if (timeSinceMid < startDouble) {
                    // Same rule as the earlier branch: before start the trace continues into the
                    // previous day with this day's type.
                    return getStartTime(dayIndex - 1, 24, type);
                }

                if (timeSinceMid >= startDouble && timeSinceMid < endDouble) {
                    return startDouble;
                }

                if (timeSinceMid >= endDouble) {
                    return endDouble;
                }
            } else {
                // A matching type means the hours after end continue the traced state, so it began
                // at end; otherwise at 24.
                if (type == flagType) {
                    return endDouble;
                } else {
                    return 24;
                }
            }
        }
        return endDouble;
    }

    // Walks forward through the weekly schedule to the hour the current window ends;
    // dayIndex is left on the day where that end was found.
    private double getEndTime(int dayNum, double timeSinceMid, int flagType) {
        // Mirror of getStartTime walking forward with the same meaning for flagType; Saturday's
        // next day, 7, wraps to 0, and a return of 0 means the midnight starting day dayIndex.
        if (dayNum > 6) {
            dayNum = dayNum - 7;
        }

        dayIndex = dayNum;
        ReadableArray dayArray = schedule.getArray(Weekdays[dayIndex]);
        int type = dayArray.getInt(0);
        double startDouble = dayArray.getDouble(1);
        double endDouble = dayArray.getDouble(2);

        if (startDouble == 0 && endDouble < 24) {
            if (flagType == -1) {
                if (timeSinceMid < endDouble) {
                    return endDouble;
                } else {
                    // After end, the traced state is this day's out-of-window state, so the next
                    // day is searched from hour 0 with this day's own type.
                    return getEndTime(dayIndex + 1, 0, type);
                }
            }

            // On a later day, a matching type means its [0, end) is in the other state, so the
            // window ended at that midnight; otherwise it runs until end.
            if (type == flagType) {
                return 0;
            } else {
                return endDouble;
            }
        } else if (startDouble == 0 && endDouble == 24) {
            // timeSinceMid falls by a day for each day walked forward through full-day windows.
            if (flagType == -1) {
                return getEndTime(dayIndex + 1, timeSinceMid - 24, type == 1 ? 0 : 1);
            } else {
                if (type == flagType) {
                    return 0;
                } else if (timeSinceMid < -6 * 24) {
                    // The walk is back on today: every day is this one window, taken to end at
                    // tomorrow's midnight.
                    return 24;
                } else {
                    return getEndTime(dayIndex + 1, timeSinceMid - 24, type == 1 ? 0 : 1);
                }
            }
        } else if (startDouble > 0 && endDouble == 24) {
            if (flagType == -1) {
                if (timeSinceMid < startDouble) {
                    return startDouble;
                } else {
                    // Inside [start, 24) the trace continues on the next day with the opposite
                    // type.
                    return getEndTime(dayIndex + 1, 0, type == 1 ? 0 : 1);
                }
            } else {
                // A matching type means [0, start) is still the traced state, so it ends at start;
                // otherwise it ended at that day's midnight.
                if (type == flagType) {
                    return startDouble;
                } else {
                    return 0;
                }
            }
        } else {
            if (flagType == -1) {
                if (timeSinceMid < startDouble) {
                    return startDouble;
                }

                if (timeSinceMid >= startDouble && timeSinceMid < endDouble) {
                    return endDouble;
                }

                if (timeSinceMid >= endDouble) {
                    // Past end, the out-of-window evening carries on into the next day, searched
                    // with this day's type.
                    return getEndTime(dayIndex + 1, 0, type);
                }
            } else {
                if (type == flagType) {
                    return startDouble;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Array counterpart of convertMapToJson with the same type handling; Null elements are not
     * written.
     */
    private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Array counterpart of convertJsonToMap, pushing values in index order under the same type
     * rules.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof  String) {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
