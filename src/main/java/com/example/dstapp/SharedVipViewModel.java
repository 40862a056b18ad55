/*
 * Holds image paths in a LiveData map keyed by "itemIndex_imageIndex", so every screen sharing
 * this ViewModel can observe changes. updateImage replaces the whole map on each change, and
 * getImagesForItem reads six slots for one item.
 */
package com.example.dstapp;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

public class SharedVipViewModel extends ViewModel {
    // key: itemIndex_imageIndex, value: 图片路径
    private final MutableLiveData<Map<String, String>> vipImagesLiveData = new MutableLiveData<>();

    public SharedVipViewModel() {
        vipImagesLiveData.setValue(new HashMap<>()); // 初始化空map
    }

    public LiveData<Map<String, String>> getVipImagesLiveData() {
        return vipImagesLiveData;
    }

    public void updateImage(int itemIndex, int imageIndex, String filePath) {
        // Copying rather than editing in place leaves maps already delivered to observers
        // unchanged; setValue must be called on the main thread.
        Map<String, String> currentMap = new HashMap<>(vipImagesLiveData.getValue());
        String key = itemIndex + "_" + imageIndex;
        currentMap.put(key, filePath);
        vipImagesLiveData.setValue(currentMap);
    }

    // 获取某个itemIndex的所有6张图片路径（没有的返回null）
    public String[] getImagesForItem(int itemIndex) {
        String[] result = new String[6];
        Map<String, String> currentMap = vipImagesLiveData.getValue();
        if (currentMap != null) {
            for (int i = 0; i < 6; i++) {
                // Reads only slots 0 to 5: item 2, for example, reads keys 2_0 to 2_5. Missing
                // keys, and any index above 5, give null.
                result[i] = currentMap.get(itemIndex + "_" + i);
            }
        }
        return result;
    }
}
