/*
 * Decodes local image files into downsampled RGB_565 bitmaps on a three-thread pool, keeps them in
 * one shared LruCache measured in bytes, and hands results back on the main thread. init must run
 * before any load, because it creates both the cache and the pool. Callers that page through
 * images call switchTo whenever the shown index changes. loadImageToCache captures the token and
 * index at call time and drops its callback if either has changed by delivery. preloadNeighbors
 * and loadImage use the same pool, cache and decoder, while compressForWidget decodes
 * synchronously and does not cache.
 */
package com.example.dstapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VIP图片加载器（静态工具类）
 * - 后台线程解码图片
 * - LruCache内存缓存
 * - 请求过期检测
 */
public class VipImageLoader {
    private static final String TAG = "VipImageLoader";

    // 线程池
    private static ExecutorService executorService;

    // 主线程 Handler
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // LruCache 内存缓存
    private static LruCache<String, Bitmap> memoryCache;
    /**
     * Caps the cache at the smaller of 8 MB and an eighth of the heap limit; for example a 256 MB
     * heap gives min(8 MB, 32 MB) = 8 MB.
     */
    private static final int MAX_CACHE_MEM = Math.min(8 * 1024 * 1024,
            (int) (Runtime.getRuntime().maxMemory() / 8));

    private static final int THREAD_COUNT = 3;

    /**
     * Target edge in pixels for every decode here; sampling never takes a side below it unless the
     * source is already smaller, so a 4000x3000 photo decodes at 1000x750.
     */
    private static final int TARGET_SIZE = 500;

    /** 初始化 LruCache 和线程池 */
    public static void init(Context context) {
        // Cache and pool are each created only when absent, so repeated init calls keep cached
        // bitmaps and a running pool.
        if (memoryCache == null) {
            // Raises the cap to at least 2 MB, so the cache holds 2 to 8 MB; at 2 bytes per
            // RGB_565 pixel a 1000x750 bitmap takes 1,500,000 bytes, and five fit in 8 MB.
            int cacheSize = Math.max(MAX_CACHE_MEM, 2 * 1024 * 1024);
            memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizes entries in bytes, so the limit above is a byte budget rather than an
                    // entry count.
                    return value != null ? value.getByteCount() : 0;
                }
            };
            Log.d(TAG, "LruCache初始化完成, 最大缓存=" + cacheSize + " bytes");
        }
        // Also replaces a pool that shutdownNow has stopped.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(THREAD_COUNT);
            Log.d(TAG, "线程池初始化完成, 并发数=" + THREAD_COUNT);
        }
    }

    // ================================================================
    //  数据类
    // ================================================================

    /** 统一图片 Item */
    public static class ImageItem {
        public final String id;      // 唯一标识（用于缓存等）
        public final String path;    // 图片路径
        public final int type = 2;

        public ImageItem(String id, String path) {
            this.id = id;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImageItem imageItem = (ImageItem) o;
            // Compares id only; path and type are ignored, so items with the same id and different
            // paths are equal and share one cache entry.
            return id.equals(imageItem.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    // ================================================================
    //  回调接口
    // ================================================================

    public interface LoadCallback {
        /**
         * Both methods run on the main thread, and only for requests that are still current at
         * delivery.
         */
        void onImageLoaded(Bitmap bitmap);
        void onImageFailed();
    }

    // ================================================================
    //  核心 API：加载图片到缓存
    // ================================================================

    /**
     * 加载图片到缓存，并通过 requestToken 判断请求是否过期。
     * <p>
     * 流程：
     * 1. 捕获当前 requestToken；switchTo / cancelAll 递增它，使旧请求自动失效
     * 2. 线程池中查询 LruCache → 命中则切换到主线程调用 callback.onImageLoaded
     * 3. 未命中 → 解码 → put进缓存 → 切换到主线程回调
     * <p>
     * 过期检测：每个异步操作初始捕获 token，回调前验证其有效性。
     */
    public static void loadImageToCache(ImageItem item, LoadCallback callback) {
        // Requests made for the same index, such as the current image and its preloads, are all
        // delivered; switchTo and cancelAll supersede them.
        final long requestToken = currentRequestToken;     // 标记本次请求
        // Captured alongside the token; switchTo changes both, cancelAll changes only the token,
        // and a mismatch in either drops the callback.
        final int requestIndex = currentIndex;              // 捕获当前索引（过期检测）

        Log.d(TAG, "发起加载请求 token=" + requestToken + " item=" + item.id);

        // The pool exists only after init, so this call needs init to have run.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 1. 先查内存缓存
                final Bitmap cached = (memoryCache != null) ? memoryCache.get(item.id) : null;
                // A hit skips decoding but still goes through the main thread, so it gets the same
                // staleness check and callback thread as a decode.
                if (cached != null) {
                    Log.d(TAG, "内存缓存命中 token=" + requestToken + " item=" + item.id);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 主线程内再次校验过期
                            if (requestToken == currentRequestToken && requestIndex == currentIndex) {
                                callback.onImageLoaded(cached);
                            } else {
                                Log.d(TAG, "过期请求被丢弃 token=" + requestToken + " 当前=" + currentRequestToken);
                            }
                        }
                    });
                    return;
                }

                // 2. 缓存未命中 → 解码
                Bitmap bitmap = null;
                // Decode exceptions are logged and leave bitmap null, which becomes onImageFailed
                // below.
                try {
                    bitmap = decodeSampledBitmap(item.path, TARGET_SIZE, TARGET_SIZE);
                } catch (Exception e) {
                    Log.e(TAG, "图片解码失败: " + item.path, e);
                }

                // 解码成功 → 写入缓存
                if (bitmap != null && memoryCache != null) {
                    try {
                        // Caching happens before the staleness check, so a superseded request
                        // still fills the cache for later lookups.
                        memoryCache.put(item.id, bitmap);
                        Log.d(TAG, "图片已缓存 token=" + requestToken + " item=" + item.id);
                    } catch (Exception e) {
                        Log.e(TAG, "缓存写入失败: " + item.id, e);
                    }
                }

                // 3. 保存 bitmap 到 final 副本（供主线程 Runnable 访问）
                final Bitmap result = bitmap;

                // 4. 切回主线程回调
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 再次验证过期
                        if (requestToken != currentRequestToken || requestIndex != currentIndex) {
                            Log.d(TAG, "过期异步回调被丢弃 token=" + requestToken + " 当前=" + currentRequestToken);
                            return;
                        }
                        // Null covers a missing file, an undecodable file or a caught exception.
                        if (result != null) {
                            callback.onImageLoaded(result);
                        } else {
                            callback.onImageFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * 仅从内存缓存获取（同步，不解码）
     */
    public static Bitmap getCachedBitmap(String id) {
        // Synchronous lookup by item id that returns null before init; entries stored by loadImage
        // are keyed by path instead.
        return (memoryCache != null) ? memoryCache.get(id) : null;
    }

    // ================================================================
    //  过期请求管理
    // ================================================================

    private static volatile long currentRequestToken = 0;
    /**
     * Starts at -1, so requests made before the first switchTo stay current only until switchTo is
     * called.
     */
    private static volatile int currentIndex = -1;

    /**
     * 切换到新 index 时调用。
     * 递增 requestToken，所有已发起但未完成的请求自动过期。
     */
    public static void switchTo(int newIndex) {
        // A request stays current only while both its captured index and token match; the token
        // always advances, so even switching back to the same index invalidates earlier requests.
        currentIndex = newIndex;
        currentRequestToken++;
        Log.d(TAG, "切换图片到 index=" + newIndex + " 新token=" + currentRequestToken);
    }

    /** 取消所有待处理请求 */
    public static void cancelAll() {
        // Incrementing first means results that are decoding or already posted to the main thread
        // are discarded on delivery; currentIndex is left unchanged.
        currentRequestToken++;
        if (executorService != null) {
            // shutdownNow drops queued tasks and interrupts running ones; the new pool lets later
            // loads still run.
            executorService.shutdownNow();
            executorService = Executors.newFixedThreadPool(THREAD_COUNT);
        }
        Log.d(TAG, "取消所有请求 token=" + currentRequestToken);
    }

    // ================================================================
    //  预加载与内部解码方法（本地文件路径）
    // ================================================================

    public static void preloadNeighbors(final ImageItem[] items, int centerIndex) {
        if (items == null || items.length == 0) return;

        // Loads only the immediate neighbours: with 5 items, centerIndex 0 preloads only items[1]
        // and centerIndex 4 only items[3].
        final ImageItem prevImgItem = centerIndex - 1 >= 0 ? items[centerIndex - 1] : null;
        // loadImageToCache leaves the shared token as it is, so the current image's callback is
        // still delivered after these preloads start.
        if (prevImgItem != null && getCachedBitmap(prevImgItem.id) == null) {
            // These callbacks only log; what matters is the cache write, which happens even if a
            // later switchTo makes the callback stale.
            loadImageToCache(prevImgItem, new LoadCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    Log.d(TAG, "预加载上一张命中: " + prevImgItem.id);
                }
                @Override
                public void onImageFailed() {
                    Log.d(TAG, "预加载上一张失败: " + prevImgItem.id);
                }
            });
        }

        final ImageItem nextImgItem = centerIndex + 1 < items.length ? items[centerIndex + 1] : null;
        if (nextImgItem != null && getCachedBitmap(nextImgItem.id) == null) {
            loadImageToCache(nextImgItem, new LoadCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    Log.d(TAG, "预加载下一张命中: " + nextImgItem.id);
                }
                @Override
                public void onImageFailed() {
                    Log.d(TAG, "预加载下一张失败: " + nextImgItem.id);
                }
            });
        }
    }

    public static Bitmap compressForWidget(String path, int size) {
        // Decodes on the calling thread and bypasses the cache, so each call reads the file again;
        // returns null when the file is missing or cannot be decoded.
        return decodeSampledBitmap(path, size, size);
    }

    /**
     * Two passes: a bounds-only read for the dimensions, then a sampled decode at RGB_565.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        File file = new File(path);
        if (!file.exists()) {
            Log.w(TAG, "文件不存在: " + path);
            return null;
        }

        // 第一步：只读尺寸信息，不加载像素
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; this pass allocates no pixel memory.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e(TAG, "第一次采样失败: " + path, e);
            return null;
        }

        // 第二步：根据纯尺寸信息计算 inSampleSize（只关心 width/height，类型无所谓）
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        // 第三步：RGB_565（每像素2字节，比ARGB_8888节省一半内存）
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;

        try {
            // BitmapFactory returns null when the file cannot be decoded, and callers treat that
            // as failure.
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM! 尝试更小的采样: " + path, e);
            // Retries once at half the resolution on each side, which needs about a quarter of the
            // memory; an error from this retry is not caught here.
            options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    /**
     * 计算采样率。只看 width/height 尺寸比例，不关心位图格式。
     * 例如：reqWidth=500, 图片=2000px → inSampleSize=2，无论ARGB_8888还是RGB_565比例不变。
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfH = height / 2;
            int halfW = width / 2;
            // Doubles while both halves divided by the current rate stay at or above the target,
            // so neither side falls below it. For 2000x2000 at 500 the rate goes 1, 2, 4 and stops
            // at 4 (1000/4 = 250), decoding to 500x500.
            while ((halfH / inSampleSize) >= reqHeight && (halfW / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // ================================================================
    //  直接加载到 ImageView
    // ================================================================
    
    /** 按路径采样加载图片到 ImageView，用随机 Tag 防止错位显示 */
    public static void loadImage(ImageView imageView, String imagePath) {
        if (imageView == null || imagePath == null) return;
        // A fresh tag per call, so if the view is reused for another path, an older background
        // result finds a different tag and is not shown.
        String imageId = UUID.randomUUID().toString(); // 简单防抖，使用路径作为Tag也行，但不够严格
        imageView.setTag(imageId);

        // Keyed by path, unlike loadImageToCache, which keys by item id; init must have run,
        // because the cache is read directly.
        Bitmap cached = memoryCache.get(imagePath);
        if (cached != null) {
            if (imageId.equals(imageView.getTag())) {
                imageView.setImageBitmap(cached);
            }
            return;
        }

        executorService.execute(() -> {
            try {
                // 采样读取文件，大图不会撑爆内存
                Bitmap bitmap = decodeSampledBitmap(imagePath, TARGET_SIZE, TARGET_SIZE);
                // On decode failure nothing is shown and nothing reaches the caller.
                if (bitmap != null) {
                    memoryCache.put(imagePath, bitmap);
                    mainHandler.post(() -> {
                        if (imageId.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
