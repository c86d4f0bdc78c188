/*
 * Checks the home-screen widget rendered by BawsalaWidgetProvider from a summary object. A new
 * widget shows empty-state texts. A sync with a widget summary redraws it. The pending line's
 * wording changes with the count. The refresh button redraws from the summary stored under
 * widget_state, and the focus and tasks buttons open MainActivity with their routes.
 */
package com.ixritia.bawsala;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void syncRedrawsTheWidgetFromItsSummary() throws Exception {
        // Before any sync the widget shows its empty-state lines, with zeros in the meta line.
        View widget = widgets.getViewFor(widgets.createWidget(BawsalaWidgetProvider.class, R.layout.widget_bawsala));
        assertEquals("مفيش مهام معلقة — وقت خطة جديدة", text(widget, R.id.widget_pending));
        assertEquals("أضف مهمتك الأولى وابدأ خطوة صغيرة", text(widget, R.id.widget_next));
        assertEquals("0 منجز اليوم · 0 د تركيز · 0 أهداف", text(widget, R.id.widget_meta));

        // The reminders list is empty; only the widget summary matters. nextTask is padded with
        // spaces and must appear trimmed after its prefix.
        resolve("BawsalaReminders", "sync", "{\"reminders\":[],\"widget\":{\"pending\":2,"
                + "\"doneToday\":3,\"focusMin\":50,\"goals\":4,\"nextTask\":\" اكتب الخطة \"}}");
        assertEquals("مهمتان معلقتان", text(widget, R.id.widget_pending));
        assertEquals("التالي: اكتب الخطة", text(widget, R.id.widget_next));
        assertEquals("3 منجز اليوم · 50 د تركيز · 4 أهداف", text(widget, R.id.widget_meta));
    }

    @Test
    public void pendingWordingFollowsTheCount() throws Exception {
        View widget = widgets.getViewFor(widgets.createWidget(BawsalaWidgetProvider.class, R.layout.widget_bawsala));
        // The counts 1, 10 and 11 each take a different wording, and count 2 in the test above
        // takes another; all are compared literally.
        String[] expected = { "مهمة واحدة معلقة", "10 مهام معلقة", "11 مهمة معلقة" };
        int[] counts = { 1, 10, 11 };
        for (int i = 0; i < counts.length; i++) {
            // Called directly with only pending set, so the other fields fall back to their
            // defaults.
            BawsalaWidgetProvider.updateAll(app, new JSONObject().put("pending", counts[i]));
            assertEquals(expected[i], text(widget, R.id.widget_pending));
        }
    }

    @Test
    public void buttonsRefreshFromTheStoredSummaryAndOpenTheirRoutes() throws Exception {
        View widget = widgets.getViewFor(widgets.createWidget(BawsalaWidgetProvider.class, R.layout.widget_bawsala));
        // commit writes synchronously, so the stored summary exists before the click reads it.
        ReminderScheduler.prefs(app).edit().putString("widget_state", "{\"pending\":3}").commit();
        // Refresh takes no summary of its own; it redraws from the stored widget_state, giving
        // three pending tasks.
        widget.findViewById(R.id.widget_refresh).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("3 مهام معلقة", text(widget, R.id.widget_pending));

        // The focus button opens MainActivity with route focus25, and the tasks button with route
        // tasks.
        widget.findViewById(R.id.widget_focus).performClick();
        Intent focus = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), focus.getComponent().getClassName());
        assertEquals("focus25", focus.getStringExtra("reminder_route"));
        widget.findViewById(R.id.widget_tasks).performClick();
        assertEquals("tasks", shadowOf(app).getNextStartedActivity().getStringExtra("reminder_route"));
    }
}
