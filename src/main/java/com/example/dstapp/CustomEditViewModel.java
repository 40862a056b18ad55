/*
 * Keeps up to six image URIs in a SavedStateHandle, one key per square index, so they survive the
 * process being recreated. It can also copy a picked image into app-private storage and return a
 * file URI for the copy. Copies use the name custom_edit_img_ plus index, a millisecond timestamp
 * and .jpg, the same scheme as CustomEditFragment. Every read, write or clear goes through
 * getKeyByIndex to pick the key.
 */
package com.example.dstapp;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CustomEditViewModel extends ViewModel {
    /**
     * Stores Uri values, which are Parcelable and so can be written into saved state.
     */
    private final SavedStateHandle savedStateHandle;
    private static final String KEY_IMG_0 = "img_uri_0";
    private static final String KEY_IMG_1 = "img_uri_1";
    private static final String KEY_IMG_2 = "img_uri_2";
    private static final String KEY_IMG_3 = "img_uri_3";
    private static final String KEY_IMG_4 = "img_uri_4";
    private static final String KEY_IMG_5 = "img_uri_5";

    public CustomEditViewModel(SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
    }

    // 保存图片URI
    public void saveImageUri(int index, Uri uri) {
        String key = getKeyByIndex(index);
        savedStateHandle.set(key, uri);
    }

    // 获取图片URI
    public Uri getImageUri(int index) {
        String key = getKeyByIndex(index);
        // Returns null when nothing was saved for that index or after clearImageUri.
        return savedStateHandle.get(key);
    }

    // 清除图片URI
    public void clearImageUri(int index) {
        String key = getKeyByIndex(index);
        savedStateHandle.remove(key);
    }

    // 复制图片到应用内部存储
    public Uri copyUriToInternalStorage(Context context, Uri sourceUri, int index) {
        try {
            String fileName = "custom_edit_img_" + index + "_" + System.currentTimeMillis() + ".jpg";
            File internalFile = new File(context.getFilesDir(), fileName);
            
            // Both streams close on any failure, and a half-written file is removed.
            try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
                 FileOutputStream outputStream = new FileOutputStream(internalFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            } catch (Exception e) {
                internalFile.delete();
                throw e;
            }
            
            // Reached only after the copy finished, and the result is a file: URI for the internal
            // copy.
            return Uri.fromFile(internalFile);
        } catch (Exception e) {
            // Any failure, including the rethrown one, ends here and yields null, so callers must
            // check for null.
            e.printStackTrace();
            return null;
        }
    }

    // 根据索引获取对应的key
    private String getKeyByIndex(int index) {
        // Any index outside 0 to 5 falls to the default and shares img_uri_0: index 6 or -1 saves
        // into the same slot as index 0.
        switch (index) {
            case 0: return KEY_IMG_0;
            case 1: return KEY_IMG_1;
            case 2: return KEY_IMG_2;
            case 3: return KEY_IMG_3;
            case 4: return KEY_IMG_4;
            case 5: return KEY_IMG_5;
            default: return KEY_IMG_0;
        }
    }
}
