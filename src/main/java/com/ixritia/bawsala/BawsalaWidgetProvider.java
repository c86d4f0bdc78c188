/*
 * Draws the home-screen widget from a small JSON summary of tasks and focus stats, and keeps the
 * latest summary in ReminderScheduler's SharedPreferences under "widget_state". Every system entry
 * point (periodic update, a resize or options change, and the custom refresh broadcast) calls
 * updateAll with null, so it redraws from the stored snapshot. ReminderPlugin.sync instead passes
 * a fresh object, which is saved before drawing. buildViews turns the JSON into three text lines
 * and wires four click targets: three open MainActivity with an optional route, and one sends
 * ACTION_REFRESH back to this receiver.
 */
package com.ixritia.bawsala;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class BawsalaWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast action sent by the refresh button's PendingIntent in buildViews and
     * recognised in onReceive.
     */
    public static final String ACTION_REFRESH = "com.ixritia.bawsala.WIDGET_REFRESH";
    private static final String KEY_STATE = "widget_state";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAll(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so that standard widget broadcasts still reach onUpdate
        // and onAppWidgetOptionsChanged. The refresh action is not a standard one, so it is
        // handled here.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            updateAll(context, null);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAll(context, null);
    }

    /**
     * A non-null newState is persisted and then drawn directly, so the asynchronous apply() never
     * has to be read back. A null newState reloads the last snapshot; a missing key or unparsable
     * JSON yields an empty object, so every field falls back to its default.
     */
    public static void updateAll(Context context, JSONObject newState) {
        SharedPreferences prefs = ReminderScheduler.prefs(context);
        JSONObject state;
        if (newState != null) {
            prefs.edit().putString(KEY_STATE, newState.toString()).apply();
            state = newState;
        } else {
            try {
                String saved = prefs.getString(KEY_STATE, "{}");
                state = new JSONObject(saved != null ? saved : "{}");
            }
            catch (Exception e) { state = new JSONObject(); }
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no manager nothing is drawn, but a newly passed state has already been saved for
        // the next redraw.
        if (manager == null) return;
        ComponentName component = new ComponentName(context, BawsalaWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, buildViews(context, state));
        }
    }

    private static RemoteViews buildViews(Context context, JSONObject state) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_bawsala);
        // A missing key gives 0 or "" rather than throwing, so a partial summary still renders.
        int pending = state.optInt("pending", 0);
        int doneToday = state.optInt("doneToday", 0);
        int focusMinutes = state.optInt("focusMin", 0);
        int goals = state.optInt("goals", 0);
        String nextTask = state.optString("nextTask", "");

        String main;
        // Arabic wording is chosen by count: zero or negative, exactly 1, exactly 2, 3 to 10, and
        // above 10. For example, pending 5 takes the fourth branch and pending 11 the last.
        if (pending <= 0) main = "مفيش مهام معلقة — وقت خطة جديدة";
        else if (pending == 1) main = "مهمة واحدة معلقة";
        else if (pending == 2) main = "مهمتان معلقتان";
        else if (pending <= 10) main = pending + " مهام معلقة";
        else main = pending + " مهمة معلقة";
        views.setTextViewText(R.id.widget_pending, main);
        // A null, empty or whitespace-only nextTask shows the fallback prompt instead of an empty
        // "next" label.
        views.setTextViewText(R.id.widget_next, nextTask != null && !nextTask.trim().isEmpty()
                ? "التالي: " + nextTask.trim() : "أضف مهمتك الأولى وابدأ خطوة صغيرة");
        views.setTextViewText(R.id.widget_meta, doneToday + " منجز اليوم · " + focusMinutes + " د تركيز · " + goals + " أهداف");

        // Each button gets its own request code because the three intents differ only in extras,
        // which PendingIntent matching ignores. With a shared code, FLAG_UPDATE_CURRENT would
        // overwrite one route with another.
        views.setOnClickPendingIntent(R.id.widget_root, openApp(context, null, 9001));
        views.setOnClickPendingIntent(R.id.widget_focus, openApp(context, "focus25", 9002));
        views.setOnClickPendingIntent(R.id.widget_tasks, openApp(context, "tasks", 9003));
        Intent refresh = new Intent(context, BawsalaWidgetProvider.class).setAction(ACTION_REFRESH);
        PendingIntent refreshPi = PendingIntent.getBroadcast(context, 9004, refresh,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPi);
        return views;
    }

    private static PendingIntent openApp(Context context, String route, int requestCode) {
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP plus
        // SINGLE_TOP reuse a running MainActivity, which then receives the route in onNewIntent.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The root click passes null, so it launches without a route and MainActivity stores
        // nothing.
        if (route != null && !route.isEmpty()) intent.putExtra(ReminderReceiver.EXTRA_ROUTE, route);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
