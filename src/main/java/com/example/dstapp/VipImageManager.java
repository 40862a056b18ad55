/*
 * Stores image file paths for one item in a SharedPreferences file named after its itemId, with
 * one key per slot position. saveImagePath writes asynchronously through apply. getAllImagePaths
 * always returns six slots, with null for slots never saved or whose file no longer exists.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 物品图片管理器
 * 负责物品图片的保存和读取
 */
public class VipImageManager {
    private static final String TAG = "VipImageManager";
    private Context context;
    private int itemId;

    public VipImageManager(Context context, int itemId) {
        this.context = context;
        this.itemId = itemId;
    }

    private SharedPreferences getSp() {
        return context.getSharedPreferences("vip_item_" + itemId, Context.MODE_PRIVATE);
    }

    public void saveImagePath(int position, String path) {
        getSp().edit().putString("img_path_" + position, path).apply();
        Log.d(TAG, "Item[" + itemId + "] 保存位置" + position + ": " + path);
    }

    public String getImagePath(int position) {
        return getSp().getString("img_path_" + position, null);
    }

    public List<String> getAllImagePaths() {
        List<String> paths = new ArrayList<>();
        // Reads slots 0 to 5 only, so a path saved at position 6 or higher is never returned here.
        for (int i = 0; i < 6; i++) {
            String path = getImagePath(i);
            if (path != null && new File(path).exists()) {
                paths.add(path);
            } else {
                paths.add(null); // 用null占位
            }
        }
        return paths;
    }

    public int getItemId() {
        return itemId;
    }

    public static String getItemName(int itemId) {
        return "Item " + itemId;
    }

    public static int[] getAllItemIds(int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            // IDs run from 1 to count: count 3 gives {1, 2, 3}, and count 0 gives an empty array.
            ids[i] = i + 1;
        }
        return ids;
    }
}
