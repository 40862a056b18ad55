/*
 * Renders each widget provider through Robolectric's ShadowAppWidgetManager. For each case, a
 * widget id is created for a provider and data is stored through WidgetUpdateHelper or
 * SharedPreferences. The provider's onUpdate is then called directly and the inflated view is
 * inspected. Cases cover splitting a stored "label number" string, text colour picked against a
 * light or dark image, the case with no stored data, and a date countdown.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

/** The three providers render the stored text, countdown and image. */
public class WidgetTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    private static Bitmap filled(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Builds a fresh provider through its no-arg constructor and updates only this id; getViewFor
     * returns the view the shadow inflated from what the provider applied.
     */
    private View update(Class<? extends MyWidgetProvider> type, int id) throws Exception {
        type.getDeclaredConstructor().newInstance().onUpdate(app, manager, new int[]{id});
        return widgets.getViewFor(id);
    }

    private static TextView text(View widget, int id) {
        return widget.findViewById(id);
    }

    @Test
    public void eachProviderRendersTextImageAndReadableColour() throws Exception {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_home_item);
        // One string "生日 12"; the assertions expect it split at the space into label and number.
        WidgetUpdateHelper.saveWidgetData(app, id, filled(Color.WHITE), "生日 12");
        View widget = update(MyWidgetProvider.class, id);
        assertEquals("生日", text(widget, R.id.widget_item_text).getText().toString());
        assertEquals("12", text(widget, R.id.widget_item_number).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_item_image).getVisibility());
        // On a white image the label is dark grey 0xFF333333; on the black image below, the number
        // turns white.
        assertEquals(0xFF333333, text(widget, R.id.widget_item_text).getCurrentTextColor());

        int rect = widgets.createWidget(MyWidgetRectProvider.class, R.layout.widget_home_item);
        WidgetUpdateHelper.saveGlobalLatestData(app, filled(Color.BLACK), "旅行 30");
        widget = update(MyWidgetRectProvider.class, rect);
        assertEquals("旅行", text(widget, R.id.widget_item_text).getText().toString());
        assertEquals(Color.WHITE, text(widget, R.id.widget_item_number).getCurrentTextColor());

        int large = widgets.createWidget(MyWidgetLargeProvider.class, R.layout.widget_home_item);
        // Clearing the WidgetPrefs preferences leaves no stored data, so the large provider is
        // expected to hide the image and keep the dark text.
        app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        widget = update(MyWidgetLargeProvider.class, large);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_item_image).getVisibility());
        assertEquals(0xFF333333, text(widget, R.id.widget_item_text).getCurrentTextColor());
    }

    @Test
    public void aStoredDateShowsAsACountdown() throws Exception {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_home_item);
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, 3);
        // Preferences file per widget id; a stored target date turns the number view into a
        // countdown and the label into today's date.
        app.getSharedPreferences("widget_datetime_" + id, Context.MODE_PRIVATE).edit()
                .putLong("target_millis", target.getTimeInMillis()).putString("event_name", "考试").commit();
        View widget = update(MyWidgetProvider.class, id);
        assertTrue(text(widget, R.id.widget_item_text).getText().toString().startsWith("今天是 "));
        assertEquals("考试还有3天", text(widget, R.id.widget_item_number).getText().toString());

        // Going back 10 days from +3 puts the target 7 days in the past, and the expected text
        // stays at 0 days rather than going negative.
        target.add(Calendar.DAY_OF_MONTH, -10);
        app.getSharedPreferences("widget_datetime_" + id, Context.MODE_PRIVATE).edit()
                .putLong("target_millis", target.getTimeInMillis()).commit();
        assertEquals("考试还有0天", text(update(MyWidgetProvider.class, id), R.id.widget_item_number).getText().toString());
    }
}
