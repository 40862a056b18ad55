/*
 * Shows an image whose file path arrives as an intent extra and offers two actions wrapped in
 * VipGateLayout gates: sending the image to one numbered item, and setting it as the system
 * wallpaper. Sending an image writes the path into two SharedPreferences files. It then stores a
 * compressed copy for every MyWidgetProvider widget and broadcasts an update to that provider, and
 * finally broadcasts ACTION_VIP_IMAGE_UPDATED. The path read in onCreate is the only state the
 * actions share, and both actions stop early when it is null.
 */
package com.example.dstapp;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class ImagePreviewActivity extends AppCompatActivity {

    // 投屏图片更新后发送的广播
    public static final String ACTION_VIP_IMAGE_UPDATED =
            "com.example.dstapp.ACTION_VIP_IMAGE_UPDATED";

    public static final String EXTRA_IMAGE_PATH = "extra_image_path";

    private ImageView ivPreviewImage;
    private Button btnSaveVip;
    private Button btnSetWallpaper;

    private VipGateLayout gateSaveVip;
    private VipGateLayout gateSetWallpaper;

    private String currentImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        ivPreviewImage = findViewById(R.id.iv_preview_image);
        btnSaveVip = findViewById(R.id.btn_save_vip);
        btnSetWallpaper = findViewById(R.id.btn_set_wallpaper);
        gateSaveVip = findViewById(R.id.gate_save_vip);
        gateSetWallpaper = findViewById(R.id.gate_set_wallpaper);

        // A missing extra leaves the path null; the preview then stays empty and both actions show
        // a toast instead of running.
        currentImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        loadPreviewImage();

        // Each gate is given required level 3 and the method it runs, so the two actions are
        // reached only through the gates, not through click listeners set here.
        gateSaveVip.setFeatureMode(true);
        gateSaveVip.setRequiredVipLevel(3);
        gateSaveVip.setVipAction(this::doSaveToVipAlbum);

        gateSetWallpaper.setFeatureMode(true);
        gateSetWallpaper.setRequiredVipLevel(3);
        gateSetWallpaper.setVipAction(this::doSetWallpaper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is initialised before the gates' feature mode is applied again, and this
        // repeats on every resume, not only the first.
        VipManager.init(getApplicationContext());
        if (gateSaveVip != null) gateSaveVip.setFeatureMode(true);
        if (gateSetWallpaper != null) gateSetWallpaper.setFeatureMode(true);
    }

    private void doSaveToVipAlbum() {
        if (currentImagePath == null) {
            Toast.makeText(this, "当前没有可传的图片！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The item count falls back to 6 when app_config has never stored total_item_count.
        SharedPreferences prefs = getSharedPreferences("app_config", MODE_PRIVATE);
        int totalCount = prefs.getInt("total_item_count", 6);

        int[] itemIds = VipImageManager.getAllItemIds(totalCount);
        String[] itemNames = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemNames[i] = VipImageManager.getItemName(itemIds[i]);
        }

        new AlertDialog.Builder(this)
                .setTitle("请选择要投屏的 Item")
                .setItems(itemNames, (dialog, which) -> {
                    // itemNames was filled in the same order as itemIds, so the clicked position
                    // maps straight to the item id.
                    int selectedItemId = itemIds[which];

                    // 1. 写入 item_x 配置
                    saveToItemSp(selectedItemId);
                    // 2. 写入 WidgetPrefs
                    saveToWidgetPrefs(selectedItemId);

                    Log.e("IMG", "写入 itemId=" + selectedItemId
                            + " 文件=widget_config key=widget_image_" + selectedItemId
                            + " 值=" + currentImagePath);

                    // 3. 推送到桌面小组件
                    pushToDesktopWidget(currentImagePath, selectedItemId);

                    // 4. 发送图片更新广播
                    sendBroadcast(new Intent(ACTION_VIP_IMAGE_UPDATED));

                    // This toast and the broadcast before it run even when pushToDesktopWidget
                    // returned early for lack of widgets or a failed compression, so two toasts
                    // can show.
                    Toast.makeText(ImagePreviewActivity.this,
                            "已投屏到：" + itemNames[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /** 保存到 Item 配置 */
    private void saveToItemSp(int itemId) {
        SharedPreferences sp = getSharedPreferences("item_" + itemId, MODE_PRIVATE);
        sp.edit().putString("image_path", currentImagePath).apply();
    }

    /** 写入 WidgetPrefs / selected_vip_image_path_(itemId - 1) */
    private void saveToWidgetPrefs(int itemId) {
        SharedPreferences sp = getSharedPreferences("WidgetPrefs", MODE_PRIVATE);
        // The key index is one less than the item id: item 1 writes selected_vip_image_path_0,
        // item 3 writes selected_vip_image_path_2.
        int index = itemId - 1;
        sp.edit().putString("selected_vip_image_path_" + index, currentImagePath).apply();
        Log.e("IMG", "写入 WidgetPrefs / selected_vip_image_path_" + index + " 值=" + currentImagePath);
    }

    /** 同步到桌面小组件 */
    private void pushToDesktopWidget(String imagePath, int itemId) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName widget = new ComponentName(this, MyWidgetProvider.class);
            // Only instances bound to the MyWidgetProvider component are returned, and each of
            // them receives the same image.
            int[] ids = manager.getAppWidgetIds(widget);

            if (ids == null || ids.length == 0) {
                Toast.makeText(this, "桌面没有小组件，请先添加", Toast.LENGTH_SHORT).show();
                return;
            }

            // A null result aborts before any widget cache is cleared, so existing widget data
            // stays as it was.
            Bitmap bmp = VipImageLoader.compressForWidget(imagePath, 800);
            if (bmp == null) {
                Log.e("IMG", "推桌面失败：压缩图为 null，路径=" + imagePath);
                return;
            }

            // For each id the widget_cache_ file is emptied before the new bitmap is saved, and
            // the text passed is a single space.
            for (int id : ids) {
                // 清缓存
                getSharedPreferences("widget_cache_" + id, MODE_PRIVATE).edit().clear().apply();
                // 写入最新数据
                WidgetUpdateHelper.saveWidgetData(this, id, bmp, " ");
            }

            // 触发桌面刷新
            Intent update = new Intent(this, MyWidgetProvider.class);
            // Sending ACTION_APPWIDGET_UPDATE with these ids to the provider class makes its
            // onUpdate run for exactly these widgets.
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(update);

            Log.e("IMG", "已全量推送桌面小组件，共 " + ids.length + " 块，图=" + imagePath);

        } catch (Exception e) {
            // Any exception is only logged with its message; the caller is not told and goes on
            // with its broadcast and toast.
            Log.e("IMG", "推桌面异常：" + e.getMessage());
        }
    }

    private void loadPreviewImage() {
        if (currentImagePath == null) return;
        File file = new File(currentImagePath);
        // A null path or missing file leaves the ImageView with whatever the layout set.
        if (!file.exists()) return;

        try {
            // decodeFile returns null instead of throwing on an unreadable file, which clears the
            // ImageView.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            ivPreviewImage.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doSetWallpaper() {
        if (currentImagePath == null) {
            Toast.makeText(this, "当前没有可设置的图片", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            // Full-size decode; a missing or undecodable file fails like an IOException from
            // setBitmap.
            Bitmap bmp = BitmapFactory.decodeFile(currentImagePath);
            if (bmp == null) throw new IOException("图片无法读取");
            // The success toast shows only when setBitmap returned normally; an IOException goes
            // to the failure toast instead.
            wm.setBitmap(bmp);
            Toast.makeText(this, "壁纸设置成功", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "设置壁纸失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
