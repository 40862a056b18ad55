/*
 * Shows one event, passed in through intent extras, in a three-page pager of widget previews whose
 * label follows the page. Pinning records the event for the widgets, as a target time and name
 * plus an image and a line of text, then asks the launcher to pin the widget kind matching the
 * page on screen. Where the launcher cannot pin, the user is told to add the widget by hand.
 */
package com.example.dstapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Home card's page: its three widget previews, and pinning the shown kind to the home screen
 * with this event as the widget's content.
 */
public class EditEventActivity extends AppCompatActivity {

    /**
     * Indexed by pager position alongside PROVIDERS, so the labels, the providers and the preview
     * pages must stay in the same order.
     */
    private static final String[] WIDGET_TYPES = {"小组件 2×2", "长方形组件 4×2", "大组件 4×4"};
    private static final Class<?>[] PROVIDERS = {
            MyWidgetProvider.class, MyWidgetRectProvider.class, MyWidgetLargeProvider.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);

        String theme = getIntent().getStringExtra("theme");
        // The event's date arrives under the "subTheme" key.
        String date = getIntent().getStringExtra("subTheme");
        String bigText = getIntent().getStringExtra("bigText");
        String imagePath = getIntent().getStringExtra("imagePath");

        ViewPager2 pager = findViewById(R.id.vp_widget_preview);
        TextView tvType = findViewById(R.id.tv_widget_type);
        pager.setAdapter(new WidgetPreviewAdapter(imagePath, theme, date, bigText));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tvType.setText(WIDGET_TYPES[position]);
            }
        });
        // Sets the label for the first page before any page change is reported.
        tvType.setText(WIDGET_TYPES[0]);

        // The page is read when the button is tapped, so the kind pinned is the one on screen at
        // that moment.
        findViewById(R.id.btn_pin).setOnClickListener(v ->
                pin(pager.getCurrentItem(), theme, date, bigText, imagePath));
    }

    private void pin(int kind, String theme, String date, String bigText, String imagePath) {
        try {
            // If the date does not parse, neither the target time nor the name is written, and the
            // earlier values stay.
            Date target = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            getSharedPreferences("widget_datetime_global", MODE_PRIVATE).edit()
                    .putLong("target_millis", target.getTime())
                    .putString("event_name", theme)
                    .apply();
        } catch (Exception ignored) {
            // An event without a readable date keeps the stored text only.
        }
        // No path, or a file that cannot be decoded, sends a null image on.
        Bitmap image = TextUtils.isEmpty(imagePath) ? null : BitmapFactory.decodeFile(imagePath);
        // The stored text is the theme and bigText joined by one space.
        WidgetUpdateHelper.saveGlobalLatestData(this, image, theme + " " + bigText);

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Pin requests exist only from API 26, and even there the launcher has to support them, so
        // both are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported()) {
            manager.requestPinAppWidget(new ComponentName(this, PROVIDERS[kind]), null, null);
        } else {
            Toast.makeText(this, "当前桌面不支持添加小组件，请长按桌面手动添加", Toast.LENGTH_SHORT).show();
        }
    }
}
