/*
 * Extracts a zip bundled in the app's assets into a named folder under the app's external files
 * directory, but only when that folder is missing or empty. checkAndUnzipIfNeeded first looks at
 * the folder's current state and returns early if it holds anything. Otherwise it clears whatever
 * is there, then streams each zip entry to disk. deleteDirectory is the shared cleanup, used both
 * before extraction and after a failure, and callers learn the outcome only from the folder's
 * contents.
 */
package com.example.dstapp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 统一管理：从 Assets 中解压本地图片资源包
 */
public class AssetsUnzipHelper {
    private static final String TAG = "AssetsUnzip";

    /**
     * All work runs on the calling thread, reading the whole asset and writing every file before
     * it returns. The skip test below asks only whether the folder has at least one entry, not
     * which files it holds.
     */
    public static void checkAndUnzipIfNeeded(Context context, String assetFileName, String folderName) {
        // 构建外部存储里的目标文件夹
        File targetDir = new File(context.getExternalFilesDir(null), folderName);

        // 如果文件夹已存在，且里面有文件，直接跳过
        if (targetDir.exists() && targetDir.isDirectory()) {
            // listFiles returns null when the listing fails, which is treated like an empty folder
            // and so leads to a fresh extraction.
            File[] files = targetDir.listFiles();
            if (files != null && files.length > 0) {
                Log.d(TAG, "✅ 本地资源 [" + folderName + "] 已存在，跳过解压。");
                return;
            }
        }

        // 如果目标存在但不可用（空文件夹或普通文件），先清理干净再重新解压
        if (targetDir.exists()) {
            // deleteDirectory also removes a plain file at this path, because listFiles gives null
            // for a file and only the final delete runs.
            deleteDirectory(targetDir);
        }
        targetDir.mkdirs();

        Log.d(TAG, "🚀 开始从 Assets 解压本地资源: " + assetFileName);
        InputStream is = null;
        ZipInputStream zis = null;

        try {
            is = context.getAssets().open(assetFileName);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            // One 4096-byte buffer is reused for every entry, and each read fills at most that
            // many bytes.
            byte[] buffer = new byte[4096];

            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();

                // 过滤系统隐藏的附带文件
                if (fileName.contains("__MACOSX") || fileName.contains(".DS_Store") || fileName.startsWith("._")) {
                    zis.closeEntry();
                    continue;
                }

                // Entry names may contain slashes, so newFile can sit several folder levels below
                // targetDir.
                File newFile = new File(targetDir, fileName);

                // 安全校验：防止路径穿越攻击
                String canonicalPath = targetDir.getCanonicalPath();
                String newFilePath = newFile.getCanonicalPath();
                // Appending the separator requires the path to lie strictly inside the folder. An
                // entry such as ../x.png resolves beside targetDir and is skipped, and an entry
                // resolving to targetDir itself fails the test too.
                if (!newFilePath.startsWith(canonicalPath + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                // 写入解压的文件
                if (!ze.isDirectory()) {
                    File parent = newFile.getParentFile();
                    // Parents are created here because a zip may list a file before its folder
                    // entry, or with no folder entry at all.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file before getNextEntry moves
                        // on.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                } else {
                    newFile.mkdirs();
                }
                zis.closeEntry();
            }
            Log.d(TAG, "🎉 本地资源 [" + folderName + "] 解压完成！");

        } catch (Exception e) {
            // The error is only logged and the caller is not told. The partial folder is removed,
            // so the next call extracts again.
            Log.e(TAG, "❌ 本地 Assets 解压发生错误: ", e);
            deleteDirectory(targetDir);
        } finally {
            try {
                if (zis != null) zis.close();
                if (is != null) is.close();
            } catch (Exception e) { /* ignore */ }
        }
    }

    // 简单的递归删除工具方法
    private static void deleteDirectory(File dir) {
        // Depth-first: children go before dir.delete(), which only succeeds on an empty folder.
        // The results of delete are not checked.
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }
}
