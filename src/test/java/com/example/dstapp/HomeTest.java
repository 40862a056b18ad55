/*
 * Drives MainActivity's home list against events stored in the event_data preferences, then the
 * add-event form, then an event's page with its widget previews and pin button. Events are stored
 * as event_count plus event_i_theme, _date, _countdown and _imagePath for each index i. store()
 * writes these keys directly, and the assertions read them back after pinning, deleting or adding.
 * home() sets the agreement flag before each launch, and list() forces a layout so that card views
 * can be read.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.example.dstapp.util.AgreementPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

/** Home events, adding an event, and the event page with pinning its widget. */
public class HomeTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Held as a field so that assertions see writes the activity makes through this same
     * preferences file.
     */
    private final SharedPreferences events = app.getSharedPreferences("event_data", Context.MODE_PRIVATE);

    /**
     * The flag is set first because without it MainActivity goes straight to the agreement screen.
     */
    private MainActivity home() {
        AgreementPrefs.setAgreed(app, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Measuring and laying out at 1080 by 20000 pixels binds each card, so
     * findViewHolderForAdapterPosition does not return null.
     */
    private static RecyclerView list(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.rv_home_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static String cardText(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Takes theme, date pairs; three pairs give event_count 3 and keys event_0 to event_2. An odd
     * last argument is dropped by the integer division. The countdown is stored as "0", so the day
     * counts the cards show must come from the dates. commit writes synchronously, so the next
     * activity built reads these values.
     */
    private void store(String... themesAndDates) {
        SharedPreferences.Editor e = events.edit().putInt("event_count", themesAndDates.length / 2);
        for (int i = 0; i < themesAndDates.length / 2; i++) {
            e.putString("event_" + i + "_theme", themesAndDates[2 * i])
                    .putString("event_" + i + "_date", themesAndDates[2 * i + 1])
                    .putString("event_" + i + "_countdown", "0")
                    .putString("event_" + i + "_imagePath", "");
        }
        e.commit();
    }

    @Test
    public void storedEventsAreListedWithDaysLeftAndPinAndDeletePersist() {
        RecyclerView defaults = list(home());
        // With no events stored, the list falls back to twelve built-in events.
        assertEquals(12, defaults.getAdapter().getItemCount());
        assertEquals("日常", cardText(defaults, 0, R.id.tv_theme));

        // Tomorrow is now plus 86,400,000 ms, one day ahead. The 2000 date is past and must show 0
        // days, and the 2999 date shows well over 300,000 days.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis() + 86_400_000L);
        store("考试", "2000-01-01", "旅行", "2999-01-01", "生日", tomorrow);
        RecyclerView rv = list(home());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("0", cardText(rv, 0, R.id.tv_big_text));
        assertTrue(Long.parseLong(cardText(rv, 1, R.id.tv_big_text)) > 300_000);
        assertEquals("1", cardText(rv, 2, R.id.tv_big_text));

        // Long-pressing the third card, the event due tomorrow, and picking menu item 0 pins it.
        // It moves to index 0 in storage, and 考试 shifts down to index 1.
        rv.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        assertEquals("已置顶", ShadowToast.getTextOfLatestToast());
        assertEquals("生日", events.getString("event_0_theme", ""));
        assertEquals("考试", events.getString("event_1_theme", ""));

        // After the pin the order is 生日, 考试, 旅行. list() lays out the same RecyclerView again, and
        // deleting position 1 removes 考试, leaving count 2 with 旅行 at index 1.
        list((MainActivity) rv.getContext()).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(2, events.getInt("event_count", 0));
        assertEquals("旅行", events.getString("event_1_theme", ""));
        assertEquals(2, rv.getAdapter().getItemCount());

        // Leaving the tab stops the cards' countdown timers.
        MainActivity main = (MainActivity) rv.getContext();
        // Keeps a reference to the first card's day view, then switches tabs. If the card's timer
        // kept running, advancing two seconds would overwrite the "-" marker.
        TextView days = list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_big_text);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_record);
        shadowOf(Looper.getMainLooper()).idle();
        days.setText("-");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("-", days.getText().toString());
    }

    @Test
    public void anAddedEventIsStoredAndListedOnReturn() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_add_event).performClick();
        // Idling lets the transaction to AddEventFragment run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof AddEventFragment);

        // Saving with an empty title only shows a toast and stores nothing.
        main.findViewById(R.id.iv_confirm_save).performClick();
        assertEquals("请输入事件名称", ShadowToast.getTextOfLatestToast());
        assertEquals(0, events.getInt("event_count", 0));

        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The picked background is copied on save; the stored imagePath must point to a file that
        // exists.
        main.findViewById(R.id.btn_select_bg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ((EditText) main.findViewById(R.id.et_title)).setText("毕业");
        ((EditText) main.findViewById(R.id.et_date)).setText("2999-07-01");
        main.findViewById(R.id.iv_confirm_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.getInt("event_count", 0));
        assertEquals("毕业", events.getString("event_0_theme", ""));
        assertEquals("2999-07-01", events.getString("event_0_date", ""));
        // The countdown is stored as the number of days left, so the 2999 date gives more than
        // 300,000.
        assertTrue(Long.parseLong(events.getString("event_0_countdown", "0")) > 300_000);
        assertTrue(new File(events.getString("event_0_imagePath", "")).isFile());
        // A successful save returns to HomeFragment, which then lists the new event.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof HomeFragment);
        RecyclerView rv = list(main);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("毕业", cardText(rv, 0, R.id.tv_theme));

        // An event for tomorrow stores 1 day, as its card shows.
        main.findViewById(R.id.btn_add_event).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.et_title)).setText("开会");
        ((EditText) main.findViewById(R.id.et_date)).setText(
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis() + 86_400_000L));
        // For tomorrow the stored count is 1, matching what the card showed for tomorrow in the
        // first test.
        main.findViewById(R.id.iv_confirm_save).performClick();
        assertEquals("1", events.getString("event_1_countdown", ""));
    }

    @Test
    public void aCardOpensItsPageWhosePinStoresTheEventForWidgets() throws Exception {
        store("旅行", "2999-01-01");
        MainActivity main = home();
        // Tapping a card starts EditEventActivity with item_id 1 for position 0, and the bigText
        // extra carries the day text used in the previews.
        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("item_id", 0));

        EditEventActivity page = Robolectric.buildActivity(EditEventActivity.class, open).setup().get();
        ViewPager2 previews = page.findViewById(R.id.vp_widget_preview);
        assertEquals(3, previews.getAdapter().getItemCount());
        // ViewPager2's first child is its internal RecyclerView, used here to reach page 0. The
        // second child of that page holds the theme, the date, a blank line, then the days.
        RecyclerView pages = (RecyclerView) previews.getChildAt(0);
        TextView preview = (TextView) ((ViewGroup) pages.findViewHolderForAdapterPosition(0).itemView).getChildAt(1);
        assertEquals("旅行\n2999-01-01\n\n" + open.getStringExtra("bigText"), preview.getText().toString());
        assertEquals("小组件 2×2", ((TextView) page.findViewById(R.id.tv_widget_type)).getText().toString());
        // There are three pages: page 0 is labelled 2×2 and page 2 is labelled 4×4. A jump without
        // smooth scrolling, followed by idle, updates the label.
        previews.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大组件 4×4", ((TextView) page.findViewById(R.id.tv_widget_type)).getText().toString());

        // While pin requests are unsupported, the click shows a fallback toast but still writes
        // the event to widget_datetime_global. target_millis is midnight of 2999-01-01, parsed in
        // the default time zone as it is here, and event_name is the theme.
        page.findViewById(R.id.btn_pin).performClick();
        assertEquals("当前桌面不支持添加小组件，请长按桌面手动添加", ShadowToast.getTextOfLatestToast());
        SharedPreferences target = app.getSharedPreferences("widget_datetime_global", Context.MODE_PRIVATE);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2999-01-01").getTime(),
                target.getLong("target_millis", 0));
        assertEquals("旅行", target.getString("event_name", ""));
        String days = open.getStringExtra("bigText");
        // The global widget text is the theme, a space, then the same day text as bigText.
        assertEquals("旅行 " + days, WidgetUpdateHelper.getGlobalLatestText(app));

        ShadowToast.reset();
        // Once pin requests are supported, no toast appears and the page stays open.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        page.findViewById(R.id.btn_pin).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }
}
