/*
 * Static helpers that store widget content in the "WidgetPrefs" SharedPreferences for
 * MyWidgetProvider. One shared text and image path pair is written by saveDataAndUpdate and
 * saveVipDataAndUpdate and read by getText(Context) and getImageBitmap. Per-widget Base64 PNG
 * images and texts are keyed by widget id, and a separate "global latest" pair is kept for new
 * widgets. The two save-and-update methods write with apply and then send ACTION_APPWIDGET_UPDATE
 * to MyWidgetProvider, which reads the stored values back through these getters.
 */
package com.example.dstapp;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WidgetUpdateHelper {

    /**
     * Every method here reads and writes this one private preferences file.
     */
    private static final String PREFS_NAME = "WidgetPrefs";
    private static final String KEY_TEXT = "widget_text";
    /**
     * Holds a file path, not image data; getImageBitmap decodes the file at read time.
     */
    private static final String KEY_IMAGE_PATH = "widget_image_path";

    /**
     * 保存小组件数据并刷新桌面
     * @param context 上下文
     * @param text 要显示的文字
     * @param imagePath 图片的本地绝对路径
     */
    public static void saveDataAndUpdate(Context context, String text, String imagePath) {
        // 1. 把数据存到手机硬盘里，小组件好来拿
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the new values are visible in memory at
        // once, so the broadcast below reads them.
        prefs.edit()
                .putString(KEY_TEXT, text)
                .putString(KEY_IMAGE_PATH, imagePath) // 存图片路径
                .apply();

        // 2. 通知桌面小组件刷新
        try {
            // An explicit intent to MyWidgetProvider with the update action; no widget id extras
            // are added.
            Intent intent = new Intent(context, MyWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace(); // 如果还是崩了，会在这里打印，防止闪退
        }
    }

    // --- 给 MyWidgetProvider 用的读取方法 ---

    public static String getText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The fallback text when nothing has been saved yet.
        return prefs.getString(KEY_TEXT, "暂无选中内容");
    }

    public static Bitmap getImageBitmap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_IMAGE_PATH, null);

        if (path != null) {
            try {
                // decodeFile returns null for a missing or unreadable file; the image is decoded
                // at full size with no sampling.
                return BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null; // 返回null时，Provider记得显示默认图或者处理
    }

    public static void saveVipDataAndUpdate(Context context, String text, String drawableName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 1. 保存文字
        editor.putString(KEY_TEXT, text);

        // 2. 把 drawable 名字转成真实路径存起来
        // 这样以后无论从 VIP 还是普通模式更新，代码逻辑都是读路径，统一了！
        String filePath = copyDrawableToInternal(context, drawableName);

        editor.putString(KEY_IMAGE_PATH, filePath); // 存的是真实路径

        editor.apply();

        // 3. 呼叫 Provider 刷新
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Unlike saveDataAndUpdate, this broadcast is not wrapped in a try block.
        context.sendBroadcast(intent);
    }

    private static String copyDrawableToInternal(Context context, String drawableName) {
        try {
            // 1. 获取资源 ID
            int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (resId == 0) return null; // 找不到资源

            // 2. 准备文件：放在 APP 私有目录
            File file = new File(context.getFilesDir(), "vip_widget_bg.png");

            // 3. 开始搬运：Resource -> InputStream -> FileOutputStream
            // 4. 关闭流：try-with-resources 在出错时也会关闭两个流
            try (InputStream inputStream = context.getResources().openRawResource(resId);
                 OutputStream outputStream = new FileOutputStream(file)) {
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }

            // 5. 返回文件的绝对路径
            return file.getAbsolutePath();

        } catch (Exception e) {
            // Any failure returns null, so the caller stores no path.
            e.printStackTrace();
            return null;
        }
    }

    public static void saveBitmapToPrefs(Context context, int appWidgetId, Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // 先压缩
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // DEFAULT mode inserts line breaks; the getters decode with the same flag.
            String imageString = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
            prefs.edit().putString("image_" + appWidgetId, imageString).apply();
        } catch (Exception e) { e.printStackTrace(); }
    }
    // 未指定 ID 时的重载方法，默认使用 0 号
    public static void saveBitmapToPrefs(Context context, Bitmap bitmap) {
        // Stores under widget id 0.
        saveBitmapToPrefs(context, 0, bitmap);
    }

    // --- 指定ID保存：专门给 MyWidgetProvider 存图用 ---
    public static void saveWidgetData(Context context, int appWidgetId, Bitmap bitmap, String content) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 1. 存入图片 (如果有传图片进来的话)
        if (bitmap != null) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // Base64 编码
            String imageString = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
            // Key 带上 ID，互不冲突
            editor.putString("widget_image_base64_" + appWidgetId, imageString);
        }

        // 2. 存入文字 (如果有传文字进来的话)
        if (content != null) {
            editor.putString("widget_text_" + appWidgetId, content);
        }

        editor.apply();
    }

    /**
     * 从 Prefs 里取 Bitmap
     */
    public static Bitmap getBitmapFromPrefs(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 对应上面的存入逻辑: widget_image_base64_ID
        String imageString = prefs.getString("widget_image_base64_" + appWidgetId, null);

        if (imageString != null) {
            try {
                // 1. 解码
                byte[] decodedBytes = android.util.Base64.decode(imageString, android.util.Base64.DEFAULT);
                // 2. 转成图片
                return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 从 Prefs 里取文字
     */
    public static String getText(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to an empty string, whereas getText(Context) falls back to a placeholder text.
        return prefs.getString("widget_text_" + appWidgetId, "");
    }

    public static void saveGlobalLatestData(Context context, Bitmap bitmap, String content) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // As in saveWidgetData, a null argument keeps the previous global value.
        if (content != null) editor.putString("global_latest_text", content);
        if (bitmap != null) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();

            // 先做 Base64 编码再存入
            String imageString = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
            editor.putString("global_latest_image", imageString);
        }
        editor.apply();
    }

    // --- 取出最新的全局数据，供新 Widget 刚出生时使用 ---
    public static Bitmap getGlobalLatestBitmap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String imageString = prefs.getString("global_latest_image", null);

        if (imageString != null) {
            try {
                // Base64 解码
                byte[] decodedBytes = android.util.Base64.decode(imageString, android.util.Base64.DEFAULT);
                // 此时是真正的图片二进制数据，BitmapFactory 就能看懂了！
                return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getGlobalLatestText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string when no global text was ever saved.
        return prefs.getString("global_latest_text", "");
    }
}
