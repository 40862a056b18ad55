/*
 * Rebuilds home-screen widgets from data stored per widget id, falling back to app-wide values
 * when a widget has none. For each id it splits stored text into a label and a number, lets a date
 * countdown read from SharedPreferences replace them, and sets a bitmap shrunk under a byte limit.
 * It also picks dark or white text from the brightness of the image's centre pixel.
 * MyWidgetLargeProvider and MyWidgetRectProvider inherit all of this unchanged.
 */
package com.example.dstapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 仅有一个 ID 为 0 的小组件时
        if (appWidgetIds.length == 1 && appWidgetIds[0] == 0) {
            String rawText = WidgetUpdateHelper.getText(context, 0);
            Bitmap latestBitmap = WidgetUpdateHelper.getBitmapFromPrefs(context, 0);
            if (latestBitmap != null) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home_item);
                String text = rawText;
                String number = "";
                if (rawText != null && rawText.contains(" ")) {
                    String[] parts = rawText.split(" ", 2);
                    text = parts[0];
                    number = parts[1];
                }
                String[] countdown = computeCountdownTexts(context, 0);
                if (countdown != null && countdown[0] != null) {
                    views.setTextViewText(R.id.widget_item_text, countdown[0]);
                    views.setTextViewText(R.id.widget_item_number, countdown[1] != null ? countdown[1] : number);
                } else {
                    views.setTextViewText(R.id.widget_item_text, text);
                    views.setTextViewText(R.id.widget_item_number, number);
                }
                views.setImageViewBitmap(R.id.widget_item_image, safeCompressBitmap(latestBitmap));
                views.setViewVisibility(R.id.widget_item_image, View.VISIBLE);
            }
        }

        // 更新所有小组件
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home_item);
            // An empty or missing per-widget text falls back to the global latest text.
            String rawText = WidgetUpdateHelper.getText(context, widgetId);
            if (rawText == null || rawText.isEmpty()) {
                rawText = WidgetUpdateHelper.getGlobalLatestText(context);
            }
            String text = rawText;
            String number = "";
            // The first space splits the text in two: Hello 12 days gives text Hello and number 12
            // days, and a lone space gives two empty strings.
            if (rawText != null && rawText.contains(" ")) {
                String[] parts = rawText.split(" ", 2);
                text = parts[0];
                number = parts[1];
            }
            // A countdown, when one is found, replaces the label and the number.
            String[] countdown = computeCountdownTexts(context, widgetId);
            if (countdown != null && countdown[0] != null) {
                views.setTextViewText(R.id.widget_item_text, countdown[0]);
                views.setTextViewText(R.id.widget_item_number, countdown[1] != null ? countdown[1] : number);
            } else {
                views.setTextViewText(R.id.widget_item_text, text);
                views.setTextViewText(R.id.widget_item_number, number);
            }

            // A widget without its own bitmap falls back to the global latest bitmap.
            Bitmap bitmap = WidgetUpdateHelper.getBitmapFromPrefs(context, widgetId);
            if (bitmap == null) {
                bitmap = WidgetUpdateHelper.getGlobalLatestBitmap(context);
            }
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.widget_item_image, safeCompressBitmap(bitmap));
                views.setViewVisibility(R.id.widget_item_image, View.VISIBLE);
                // 按图片中心像素亮度选择文字颜色
                int centerX = bitmap.getWidth() / 2;
                int centerY = bitmap.getHeight() / 2;
                int pixel = bitmap.getPixel(centerX, centerY);
                // Weighted luma of the centre pixel on a 0 to 255 scale; pure red gives 0.299 ×
                // 255 ≈ 76, at most 128, so the text turns white. Only this one pixel of the
                // uncompressed bitmap is sampled.
                float brightness = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
                int textColor = brightness > 128 ? 0xFF333333 : 0xFFFFFFFF;
                views.setTextColor(R.id.widget_item_text, textColor);
                views.setTextColor(R.id.widget_item_number, textColor);
            } else {
                // Without any bitmap the image view is removed and the text defaults to dark grey.
                views.setViewVisibility(R.id.widget_item_image, View.GONE);
                views.setTextColor(R.id.widget_item_text, 0xFF333333);
                views.setTextColor(R.id.widget_item_number, 0xFF333333);
            }

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Looks for a positive target_millis in widget_datetime_ plus the id, then
     * widget_datetime_global, then widget_datetime_0. The event name comes from the first of these
     * with a non-empty one. Returns null when none has a target or anything throws, which makes
     * onUpdate fall back to the stored text.
     */
    private String[] computeCountdownTexts(Context context, int widgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("widget_datetime_" + widgetId, Context.MODE_PRIVATE);
            long target = prefs.getLong("target_millis", -1L);
            String name = prefs.getString("event_name", "");
            if (target <= 0L) {
                SharedPreferences gp = context.getSharedPreferences("widget_datetime_global", Context.MODE_PRIVATE);
                target = gp.getLong("target_millis", -1L);
                if (name == null || name.isEmpty()) {
                    name = gp.getString("event_name", "");
                }
            }
            if (target <= 0L) {
                SharedPreferences zero = context.getSharedPreferences("widget_datetime_0", Context.MODE_PRIVATE);
                target = zero.getLong("target_millis", -1L);
                if (name == null || name.isEmpty()) {
                    name = zero.getString("event_name", "");
                }
            }
            if (target <= 0L) return null;
            // Both instants are moved to local midnight, so the count is in calendar days whatever
            // the time of day.
            Calendar todayStart = Calendar.getInstance();
            todayStart.set(Calendar.HOUR_OF_DAY, 0);
            todayStart.set(Calendar.MINUTE, 0);
            todayStart.set(Calendar.SECOND, 0);
            todayStart.set(Calendar.MILLISECOND, 0);
            Calendar targetStart = Calendar.getInstance();
            targetStart.setTimeInMillis(target);
            targetStart.set(Calendar.HOUR_OF_DAY, 0);
            targetStart.set(Calendar.MINUTE, 0);
            targetStart.set(Calendar.SECOND, 0);
            targetStart.set(Calendar.MILLISECOND, 0);
            // Dividing by 86,400,000 and rounding absorbs days an hour shorter or longer: three
            // calendar days spanning such a day give 2.96 or 3.04, both rounding to 3.
            long days = Math.round((targetStart.getTimeInMillis() - todayStart.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
            // A target already past counts as 0 days rather than a negative number.
            if (days < 0) days = 0;
            String todayText = "今天是 " + new SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(new Date());
            // Without a name the text is just the count, for example 还有5天.
            String daysText = (name != null && !name.isEmpty()) ? (name + "还有" + days + "天") : ("还有" + days + "天");
            return new String[]{todayText, daysText};
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap safeCompressBitmap(Bitmap src) {
        if (src == null) return null;
        // The limit is 6 MiB, 6,291,456 bytes; bitmaps at or under it are returned as they are.
        long maxWidgetSize = 6 * 1024 * 1024;
        if (src.getByteCount() <= maxWidgetSize) return src;

        // Byte count grows with width times height, so each side scales by the square root of the
        // ratio. A 2000×2000 ARGB_8888 bitmap of 16,000,000 bytes gives scale ≈ 0.627 and
        // 1254×1254, 6,290,064 bytes; Math.max keeps each side at least 1 pixel.
        float scale = (float) Math.sqrt((double) maxWidgetSize / src.getByteCount());
        return Bitmap.createScaledBitmap(
                src,
                Math.max(1, (int) (src.getWidth() * scale)),
                Math.max(1, (int) (src.getHeight() * scale)),
                true
        );
    }
}
