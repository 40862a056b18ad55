/*
 * Displays an image whose path arrives in the IMAGE_PATH extra, and can pass that path on to
 * WallpaperPreviewActivity. A save action is routed through a VipGateLayout set to level 3. Saving
 * copies the file into an app-specific vip_gallery folder limited to six files, then sets a flag
 * in WidgetPrefs so other code can see that the gallery changed.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class SkinImagePreviewActivity extends AppCompatActivity {

    private String imagePath;
    // 声明为成员变量，方便在 onResume 里面统一刷新
    private VipGateLayout gateSaveVip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview2);

        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        Log.e("PreviewDebug", "🔥 预览页拿到的图片路径是: " + imagePath);

        ImageView iv = findViewById(R.id.iv_preview_image);
        gateSaveVip = findViewById(R.id.gate_save_vip);
        Button btnSetWallpaper = findViewById(R.id.btn_set_wallpaper);

        if (imagePath != null && !imagePath.isEmpty()) {
            // The image is decoded at no more than 1080x1920, and black fills the view while
            // loading and on error; a null or empty path leaves the view blank.
            Glide.with(this)
                    .load(imagePath)
                    .override(1080, 1920)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.black)
                    .into(iv);
        }

        gateSaveVip.setFeatureMode(true);

        // VIP3 可以保存
        gateSaveVip.setRequiredVipLevel(3);
        gateSaveVip.setVipAction(() -> {
            saveToVipGallery();
        });

        btnSetWallpaper.setOnClickListener(v -> {
            if (imagePath != null && !imagePath.isEmpty()) {
                Intent intent = new Intent(this, WallpaperPreviewActivity.class);
                intent.putExtra("IMAGE_PATH", imagePath);
                startActivity(intent);
            } else {
                Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 每次页面重新显示时，重新拉取最新的会员状态
    @Override
    protected void onResume() {
        super.onResume();
        VipManager.init(getApplicationContext());
        if (gateSaveVip != null) {
            gateSaveVip.setFeatureMode(true);
        }
    }

    private void saveToVipGallery() {
        try {
            // getExternalFilesDir(null) is the app's own external storage folder.
            File vipDir = new File(getExternalFilesDir(null), "vip_gallery");
            if (!vipDir.exists()) vipDir.mkdirs();

            File sourceFile = new File(imagePath);
            // The copy keeps the source file's name, so saving the same image again overwrites the
            // earlier copy instead of adding a new one.
            File targetFile = new File(vipDir, sourceFile.getName());

            FileInputStream fis = new FileInputStream(sourceFile);
            FileOutputStream fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) fos.write(buffer, 0, length);
            fis.close();
            fos.close();

            // 超过 6 张时删除最旧的一张
            File[] files = vipDir.listFiles();
            // Only one file is removed per save. With seven files after a copy, sorting by
            // lastModified puts the oldest first and it is deleted, leaving six.
            if (files != null && files.length > 6) {
                Arrays.sort(files, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));
                files[0].delete();
            }

            Toast.makeText(this, "已保存到VIP相册！", Toast.LENGTH_SHORT).show();
            // The flag is set only after a successful copy; any exception skips it and shows the
            // error message instead.
            getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().putBoolean("vip_gallery_changed", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
