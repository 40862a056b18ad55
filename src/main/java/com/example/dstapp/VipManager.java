/*
 * Keeps the user's VIP level in three places: a static int for synchronous reads, a LiveData for
 * observers, and the app_prefs SharedPreferences so it survives restarts. Every change goes
 * through setLevel, which updates the int at once and posts to the LiveData, so observers see the
 * change on the main thread shortly after. init seeds both from prefs. refreshVipStatus asks the
 * server using the stored JWT and falls back to the stored level on any failure. The save methods
 * write prefs and then call setLevel.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.dstapp.model.ApiResult;
import com.example.dstapp.model.User;
import com.example.dstapp.network.ApiClient;
import com.example.dstapp.network.UserApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * VIP 状态管理器
 * <p>
 * 设计原则：
 * 1. LiveData + 内存缓存 cachedVipLevel 提供同步访问
 * 2. SharedPreferences 作为持久化层，进程重启后读取
 * 3. refreshVipStatus() 向服务器查询等级，失败时回退到本地缓存
 * 4. saveVipInfo() / saveVipLevel() 同步写一次 SharedPreferences + LiveData，保证立即可用
 */
public class VipManager {
    private static final String TAG = "VipManager";
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_VIP_LEVEL = "vip_level";
    private static final String KEY_VIP_EXPIRE = "vip_expire_time";
    /**
     * isVip counts levels at or above 3 as VIP: level 3 is VIP, and level 2, the default, is not.
     */
    private static final int VIP_THRESHOLD = 3;
    /**
     * Sentinel meaning nothing has been loaded yet; readers map it to LEVEL_NORMAL.
     */
    private static final int LEVEL_UNINIT = -1;
    private static final int LEVEL_NORMAL = 2;

    /** VIP 等级 LiveData，初始为未初始化状态 */
    private static final MutableLiveData<Integer> vipLevelLD = new MutableLiveData<>(LEVEL_UNINIT);
    /** VIP 等级的内存缓存（避免频繁读取 SharedPreferences） */
    private static int cachedVipLevel = LEVEL_UNINIT;

    public interface VipCallback {
        void onResult(int level);
    }

    /* ================================================================
     *  对外 API：LiveData
     * ================================================================ */

    /** 暴露 LiveData，用 observe 监听等级变化 */
    public static LiveData<Integer> getVipLevelLive() {
        return vipLevelLD;
    }

    /** 未初始化时从 SharedPreferences 读取等级 */
    public static void init(Context context) {
        if (context == null) return;
        Integer current = vipLevelLD.getValue();
        // Loads only while the LiveData still holds null or the sentinel; a missing key yields
        // LEVEL_NORMAL.
        if (current == null || current == LEVEL_UNINIT) {
            setLevel(context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_VIP_LEVEL, LEVEL_NORMAL));
        }
    }

    /* ================================================================
     *  对外 API：刷新
     * ================================================================ */

    public static void refreshVipStatus(Context context) {
        refreshVipStatus(context, null);
    }

    public static void refreshVipStatus(Context context, VipCallback callback) {
        if (context == null) return;
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = sp.getString("jwt_token", "");
        // Without a stored token the level becomes 2 for this session with no network call, and
        // the stored level is not overwritten.
        if (token == null || token.isEmpty()) {
            setLevel(LEVEL_NORMAL);
            if (callback != null) callback.onResult(LEVEL_NORMAL);
            return;
        }

        UserApi userApi = ApiClient.get(context.getApplicationContext()).create(UserApi.class);
        userApi.getUserInfo("Bearer " + token).enqueue(new Callback<ApiResult<User>>() {
            @Override
            public void onResponse(Call<ApiResult<User>> call, Response<ApiResult<User>> response) {
                // Success needs an HTTP 2xx, a body and an API code of 200; anything else falls
                // back to the stored level.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    User user = response.body().getData();
                    // A null user still counts as success and persists level 2.
                    int level = user != null ? user.getVipLevel() : LEVEL_NORMAL;
                    sp.edit().putInt(KEY_VIP_LEVEL, level).apply();
                    setLevel(level);
                    if (callback != null) callback.onResult(level);
                    Log.d(TAG, "VIP 状态刷新成功: level=" + level);
                } else {
                    // API 返回异常 → 重用缓存
                    int local = sp.getInt(KEY_VIP_LEVEL, LEVEL_NORMAL);
                    // Falls back to the persisted level without writing prefs, so a server error
                    // never overwrites the last known level.
                    setLevel(local);
                    if (callback != null) callback.onResult(local);
                }
            }

            @Override
            public void onFailure(Call<ApiResult<User>> call, Throwable t) {
                // A network failure takes the same fallback as an error response.
                int local = sp.getInt(KEY_VIP_LEVEL, LEVEL_NORMAL);
                setLevel(local);
                if (callback != null) callback.onResult(local);
                Log.w(TAG, "VIP 状态刷新失败，使用本地缓存: level=" + local, t);
            }
        });
    }

    /* ================================================================
     *  对外 API：保存
     * ================================================================ */

    public static void saveVipInfo(Context context, int level, long expireTime) {
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_VIP_LEVEL, level)
                .putLong(KEY_VIP_EXPIRE, expireTime)
                .apply();
        // apply writes to disk asynchronously, but setLevel makes the new level visible to
        // getVipLevel immediately.
        setLevel(level);
    }

    public static void saveVipLevel(Context context, int level) {
        // 默认不过期，过期时间写入 Long.MAX_VALUE
        saveVipInfo(context, level, Long.MAX_VALUE);
    }

    /* ================================================================
     *  对外 API：查询
     * ================================================================ */

    /** 无 Context 版本：仅从内存缓存中读取，O(1) 同步访问 */
    public static int getVipLevel() {
        // Returns 2 until some path has set the cache; this method reads no prefs.
        if (cachedVipLevel != LEVEL_UNINIT) return cachedVipLevel;
        return LEVEL_NORMAL;
    }

    /** 有 Context 版本：优先读内存缓存，缓存未初始化时一次性读 SP */
    public static int getVipLevel(Context context) {
        if (cachedVipLevel != LEVEL_UNINIT) return cachedVipLevel;
        if (context == null) return LEVEL_NORMAL;
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Fills only the int cache; the LiveData keeps its value until init or setLevel runs.
        cachedVipLevel = sp.getInt(KEY_VIP_LEVEL, LEVEL_NORMAL);
        return cachedVipLevel;
    }

    /** 判断当前是否 VIP（等级 >= VIP_THRESHOLD 即是 VIP） */
    public static boolean isVip() {
        Integer current = vipLevelLD.getValue();
        // Prefers the LiveData value, which can lag the int cache just after postValue; before
        // anything is loaded both paths give 2, so the result is false.
        if (current != null && current != LEVEL_UNINIT) {
            return current >= VIP_THRESHOLD;
        }
        return getVipLevel() >= VIP_THRESHOLD;
    }

    /* ================================================================
     *  内部：setLevel — 统一更新 LiveData + 缓存层
     * ================================================================ */

    private static void setLevel(int level) {
        cachedVipLevel = level;
        // postValue may be called from any thread, including network callbacks; the LiveData value
        // changes when the main thread runs the posted task, while the int changes at once.
        vipLevelLD.postValue(level);
    }
}
