/*
 * Runs a live wallpaper that shows one still image scaled to fill the screen and swaps it when the
 * app broadcasts a new image path. Each engine registers a receiver for ACTION_UPDATE_WALLPAPER
 * when created and loads live_wallpaper_cache.jpg from the cache directory once its surface
 * exists. It redraws whenever the surface size changes or it becomes visible. currentBitmap is the
 * state these steps share: updateBitmap recycles and replaces it, drawStaticWallpaper reads it,
 * and onDestroy unregisters the receiver and recycles it.
 */
package com.example.dstapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StaticLiveWallpaperService extends WallpaperService {
    private static final String TAG = "StaticLiveWallpaper";
    /**
     * Senders must use this action, plus the path under EXTRA_BITMAP_PATH, for the engine to
     * change its image.
     */
    public static final String ACTION_UPDATE_WALLPAPER = "com.example.dstapp.UPDATE_WALLPAPER";
    public static final String EXTRA_BITMAP_PATH = "bitmap_path"; // 传递图片路径
    // 默认壁纸缓存文件名（位于缓存目录）
    private static final String DEFAULT_CACHE_PATH = "live_wallpaper_cache.jpg";

    @Override
    public Engine onCreateEngine() {
        // A new engine is made for each wallpaper instance the system asks for, each with its own
        // bitmap and receiver.
        return new StaticEngine();
    }

    private class StaticEngine extends Engine {
        /**
         * Null until a file has been decoded, and again after a decode that fails; drawing is
         * skipped while it is null or recycled.
         */
        private Bitmap currentBitmap; // 当前显示的壁纸
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // 抗锯齿更清晰
        /**
         * Starts true so the first draw after surface creation goes ahead before any visibility
         * callback arrives.
         */
        private boolean isVisible = true;
        private UpdateReceiver updateReceiver; // 广播接收器

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false); // 禁用触摸
            // 注册广播接收器（监听壁纸更新广播）
            updateReceiver = new UpdateReceiver();
            IntentFilter filter = new IntentFilter(ACTION_UPDATE_WALLPAPER);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; registering on
            // the service context matches the unregisterReceiver call on the same service in
            // onDestroy.
            ContextCompat.registerReceiver(StaticLiveWallpaperService.this, updateReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "LiveWallpaper Engine 创建，广播接收器已注册");
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // 初始加载默认缓存的壁纸
            loadDefaultWallpaper();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Width and height are read from the locked canvas inside drawStaticWallpaper, so a
            // redraw is all a size change needs.
            drawStaticWallpaper(); // 尺寸变化后重绘壁纸
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.isVisible = visible;
            if (visible) {
                drawStaticWallpaper(); // 可见时重绘
            }
        }

        /**
         * 绘制静态壁纸：自适应屏幕+居中裁剪（等效于CENTER_CROP）
         */
        private void drawStaticWallpaper() {
            // Nothing is drawn while hidden or without a usable bitmap; onVisibilityChanged
            // triggers the draw once the wallpaper shows again.
            if (!isVisible || currentBitmap == null || currentBitmap.isRecycled()) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas returns null when the surface is not ready, in which case this draw
                // is skipped.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // 1. 清空画布
                    canvas.drawColor(Color.BLACK);
                    // 2. 获取屏幕/Surface尺寸（自适应方向+尺寸）
                    int surfaceWidth = canvas.getWidth();
                    int surfaceHeight = canvas.getHeight();
                    int bitmapWidth = currentBitmap.getWidth();
                    int bitmapHeight = currentBitmap.getHeight();
                    // 3. 计算缩放比例（保证图片完全覆盖屏幕）
                    float scale = Math.max(
                            (float) surfaceWidth / bitmapWidth,
                            (float) surfaceHeight / bitmapHeight
                    );
                    // The larger of the two ratios makes the image cover the whole surface,
                    // cropping on one axis: a 1000x1000 bitmap on a 1080x2400 surface gives
                    // max(1.08, 2.4) = 2.4, so it is drawn at 2400x2400.
                    int scaledWidth = Math.round(bitmapWidth * scale);
                    int scaledHeight = Math.round(bitmapHeight * scale);
                    // 4. 计算居中裁剪的左上角坐标
                    float left = (surfaceWidth - scaledWidth) / 2f;
                    // Offsets are zero or negative to centre the overflow: in the example left =
                    // (1080 - 2400) / 2 = -660 and top = 0, so 660 pixels fall off each side.
                    float top = (surfaceHeight - scaledHeight) / 2f;
                    // 5. 绘制裁剪后的居中图片
                    Rect dstRect = new Rect((int) left, (int) top, (int) (left + scaledWidth), (int) (top + scaledHeight));
                    // A null source rectangle draws the whole bitmap scaled into dstRect; parts
                    // outside the canvas are clipped.
                    canvas.drawBitmap(currentBitmap, null, dstRect, paint);
                }
            } finally {
                if (canvas != null) {
                    // Unlocking in finally posts the frame even if drawing throws, so the surface
                    // is not left locked.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * 加载默认缓存的壁纸
         */
        private void loadDefaultWallpaper() {
            // The fixed cache file is read only here, when a surface is created; if it is missing,
            // nothing is drawn until an update broadcast arrives.
            File cacheFile = new File(getCacheDir(), DEFAULT_CACHE_PATH);
            if (cacheFile.exists()) {
                // decodeFile returns null for a file it cannot decode, which leaves the screen
                // undrawn through the null check in drawStaticWallpaper.
                currentBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                drawStaticWallpaper();
                Log.d(TAG, "已从缓存加载默认壁纸");
            }
        }

        /**
         * 更新壁纸（广播接收器调用）
         */
        public void updateBitmap(String bitmapPath) {
            // A broadcast without the path extra leaves the current image in place.
            if (bitmapPath == null) return;
            // 释放旧壁纸内存
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                // The old bitmap is recycled before the new one is decoded, so if decoding fails
                // no image is left to show until the next update.
                currentBitmap.recycle();
            }
            // 加载新壁纸
            currentBitmap = BitmapFactory.decodeFile(bitmapPath);
            // Draws at once only if visible; otherwise the stored bitmap is drawn on the next
            // visibility change.
            drawStaticWallpaper();
            Log.d(TAG, "收到广播，壁纸已更新！");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // 注销广播接收器
            if (updateReceiver != null) {
                // Balances the registration made in onCreate.
                unregisterReceiver(updateReceiver);
            }
            // 释放壁纸内存
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
        }

        /**
         * 内部广播接收器：监听壁纸更新
         */
        private class UpdateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter already limits it, so any
                // other intent reaching onReceive is ignored.
                if (ACTION_UPDATE_WALLPAPER.equals(intent.getAction())) {
                    String path = intent.getStringExtra(EXTRA_BITMAP_PATH);
                    updateBitmap(path);
                }
            }
        }
    }
}
