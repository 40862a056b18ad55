/*
 * Shows the image named by the IMAGE_PATH extra with the current time and date over it, behind a
 * VipGateLayout set to feature mode and level 3, whose unlock action calls setAsWallpaper.
 * setAsWallpaper checks the path and the SET_WALLPAPER permission. It then runs one task on the
 * single background thread: decode the image downsampled, draw it onto a canvas twice the screen
 * width, save that as a JPEG in the cache directory, broadcast the file path to
 * StaticLiveWallpaperService, and open the system live wallpaper picker on the main thread. Toasts
 * and the picker launch go through mainHandler, and onDestroy shuts the executor down.
 */
package com.example.dstapp;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperPreviewActivity extends AppCompatActivity {

    private static final String TAG = "WallpaperDebug";
    /**
     * Read once in onCreate from the intent; a null or empty value makes setAsWallpaper stop with
     * a toast.
     */
    private String imagePath;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, which calls
     * setAsWallpaper again on a grant.
     */
    private static final int REQUEST_CODE_SET_WALLPAPER = 1001;
    // 规划线程池，防止卡死界面
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper so work on the executor thread can post toasts and the picker
     * launch back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VipGateLayout gateWallpaper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_preview);

        imagePath = getIntent().getStringExtra("IMAGE_PATH");

        ImageView ivBackground = findViewById(R.id.iv_wallpaper_preview_bg);
        TextView tvTime = findViewById(R.id.tv_preview_time);
        TextView tvDate = findViewById(R.id.tv_preview_date);
        gateWallpaper = findViewById(R.id.gate_wallpaper);
        // The override caps the decoded size Glide keeps for the preview; without a path the
        // ImageView keeps whatever the layout gives it.
        if (imagePath != null && !imagePath.isEmpty()) {
            // 预览时也要指定目标尺寸，防止 OOM
            Glide.with(this)
                    .load(imagePath)
                    .override(1080, 1920)
                    .into(ivBackground);
        }

        // Filled once at creation, so the clock shows the time the screen opened and is not
        // refreshed.
        updateTimeAndDate(tvTime, tvDate);

// 启用独立功能锁模式
        gateWallpaper.setFeatureMode(true);

// 设定解锁门槛: Level 3
        gateWallpaper.setRequiredVipLevel(3);

// 解锁后的回调
        gateWallpaper.setVipAction(() -> {
            // Runs only through the gate's action, so setting the wallpaper follows the gate's
            // unlock check.
            setAsWallpaper();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 必初始化，确保内部数据没有遗漏
        VipManager.init(getApplicationContext());
        // 页面恢复时再次启用功能锁模式
        if (gateWallpaper != null) {
            gateWallpaper.setFeatureMode(true);
        }
    }

    private void updateTimeAndDate(TextView tvTime, TextView tvDate) {
        Date now = new Date();
        tvTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
        // Month and day digits followed by the full weekday name in the device's default locale.
        tvDate.setText(new SimpleDateFormat("M月d日 EEEE", Locale.getDefault()).format(now));
    }

    /**
     * 设置高清壁纸 (兼容低配手机)
     */
    public void setAsWallpaper() {
        if (imagePath == null || imagePath.isEmpty()) {
            showToast("图片路径无效");
            return;
        }

        // Without the permission the method requests it and returns; onRequestPermissionsResult
        // re-enters here once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, REQUEST_CODE_SET_WALLPAPER);
            return;
        }

        // 丟到背景去做，解决黑边的大手术
        backgroundExecutor.execute(() -> {
            try {
                // 获取目前手机的真实屏幕规格哦
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                // 只读取图片尺寸，不加载像素，防止 OOM
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight, which
                // calculateInSampleSize reads before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);

                // 算算看，要拿掉多少像素才不会把内存撑爆哦
                int wallpaperWidth = screenWidth * 2;
                int wallpaperHeight = screenHeight;

                // Example: a 4320x9600 file against 2160x2400 gives a sample size of 2, so the
                // decode below yields 2160x4800 pixels.
                options.inSampleSize = calculateInSampleSize(options, wallpaperWidth, wallpaperHeight);
                options.inJustDecodeBounds = false;

                // 真正把图片加载进内存啦
                Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);

                if (originalBitmap != null) {
                    Log.d(TAG, "屏幕尺寸: " + screenWidth + "x" + screenHeight);
                    Log.d(TAG, "目标墙纸尺寸(双倍宽): " + wallpaperWidth + "x" + wallpaperHeight);

                    float originW = originalBitmap.getWidth();
                    float originH = originalBitmap.getHeight();

                    // 取宽高中较小的缩放比例，完整放入墙纸且不变形
                    float scale = Math.min(wallpaperWidth / originW, screenHeight / originH);

                    int scaledWidth = Math.round(originW * scale);
                    int scaledHeight = Math.round(originH * scale);

                    // 算出单张图片在墙纸上的起跑线哦
                    float offsetX = (wallpaperWidth - scaledWidth) / 2.0f;
                    // Both operands are ints, so the division truncates before the result becomes
                    // a float; an odd difference loses its half pixel.
                    float offsetY = (wallpaperHeight - scaledHeight) / 2;

                    // 准备一张超宽的画布，用来拼装它们
                    Bitmap finalBitmap = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalBitmap);
                    // 开启位图过滤，让锯齿可以稍微平滑一点
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                    RectF mainTarget = new RectF(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
                    // 缩放图片开始拼装啦！
                    if (offsetX > 0) {
                        RectF leftBg = new RectF(0, 0, offsetX, screenHeight);
                        canvas.drawBitmap(originalBitmap, null, leftBg, paint);
                    }

                    if (scaledWidth > 0 && scaledHeight > 0) {
                        canvas.drawBitmap(originalBitmap, null, mainTarget, paint);
                    }

                    // The right strip runs from the main image's right edge to the canvas width;
                    // for an image that fills the width, neither strip is drawn.
                    if (wallpaperWidth - (offsetX + scaledWidth) > 0) {
                        RectF rightBg = new RectF(offsetX + scaledWidth, 0, wallpaperWidth, screenHeight);
                        canvas.drawBitmap(originalBitmap, null, rightBg, paint);
                    }

                    // --- 使用 FileOutputStream 保存缓存壁纸 ---
                    String cacheFile = new File(getCacheDir(), "live_wallpaper_cache.jpg").getAbsolutePath();
                    try {
                        // A failed save is logged and passed to the outer catch, which shows it;
                        // the broadcast and the wallpaper picker do not run then.
                        java.io.FileOutputStream out = new java.io.FileOutputStream(cacheFile);
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        Log.e(TAG, "保存缓存壁纸失败: " + e.getMessage());
                        throw e;
                    }

                    // --- 跨进程同步：通过广播通知壁纸服务 ---
                    Intent intent = new Intent(StaticLiveWallpaperService.ACTION_UPDATE_WALLPAPER);
                    intent.putExtra(StaticLiveWallpaperService.EXTRA_BITMAP_PATH, cacheFile); // 传递文件路径而非 Parcel Bitmap
                    sendBroadcast(intent);

                    // 主线程跳转系统设置壁纸界面
                    mainHandler.post(() -> {
                        Intent setWallpaper = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        setWallpaper.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(this, StaticLiveWallpaperService.class));
                        startActivity(setWallpaper);
                        showToast("请选择此动态壁纸作为桌面壁纸");
                    });

                    // Both bitmaps are recycled after the JPEG is written; the posted picker task
                    // does not use them.
                    if (originalBitmap != null && !originalBitmap.isRecycled()) originalBitmap.recycle();
                    if (finalBitmap != null && !finalBitmap.isRecycled()) finalBitmap.recycle();

                } else {
                    // A null decode, e.g. an unreadable or non-image file, ends with a toast and
                    // no broadcast.
                    mainHandler.post(() -> showToast("无法解析图片"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the task, including a failed cache save, ends here and shows
                // its message.
                mainHandler.post(() -> showToast("错误详情：" + e.getMessage()));
            }
        });
    }

    private void onWallpaperSetSuccess() {
        showToast("设置成功！两侧已用原图填充，黑边已消除！");
        finish();
    }

    private void onWallpaperSetFailure(IOException e) {
        showToast("设置失败：" + e.getMessage());
    }

    // --- 性能编织：算算看需要多少缩放率哦 ---
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // 当原图大于目标尺寸时，开始进行 2 的幂次方缩放哦
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void showToast(String msg) {
        // Always posts, so it can be called from the executor thread as well as the UI thread.
        mainHandler.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SET_WALLPAPER) {
            // An empty result array, which comes from an interrupted request, is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper();
            } else {
                showToast("拒绝权限将无法设置壁纸");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a task already running finish but rejects new ones, so setAsWallpaper must
        // not run after this.
        backgroundExecutor.shutdown();
    }
}
