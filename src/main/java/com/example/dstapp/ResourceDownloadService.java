/*
 * Keeps a local copy of a card-image zip in step with the server. Each start spawns a thread that
 * fetches the remote ETag with HEAD. When it matches the stored tag and the extraction directory
 * holds files, the work is skipped. Otherwise the zip is downloaded into the cache directory, the
 * directory is wiped and refilled, the zip is deleted, the new tag is recorded and Glide's disk
 * cache is cleared. The stored ETag is the only state kept between runs, and the service stops
 * itself when the thread ends.
 */
package com.example.dstapp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceDownloadService extends Service {

    private static final String TAG = "ResourceDownloadService";
    private static final String ZIP_URL = System.getProperty("dstapp.server", "https://files.example/") + "card_images.zip";
    private static final String ZIP_FILE_NAME = "card_images.zip";
    private static final String EXTRACT_DIR = "card_images";
    private static final String SP_NAME = "resource_download";
    private static final String KEY_ETAG = "card_zip_etag";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            try {
                // 1. 获取远端 ETag
                String newEtag = fetchRemoteEtag();
                File destDir = new File(getFilesDir(), EXTRACT_DIR);

                // 2. 判断是否需要更新
                if (newEtag != null) {
                    SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                    String oldEtag = sp.getString(KEY_ETAG, "");

                    // An existing but empty directory counts as having no local copy, so it forces
                    // a download even when the tag matches.
                    boolean hasLocal = destDir.exists()
                            && destDir.list() != null
                            && destDir.list().length > 0;

                    if (newEtag.equals(oldEtag) && hasLocal) {
                        Log.d(TAG, "ETag 一致，跳过下载");
                        stopSelf();
                        return;
                    } else {
                        Log.d(TAG, "ETag 变化或本地为空，开始下载新包");
                    }
                }

                // 3. 下载 zip
                File zipFile = downloadZip();
                if (zipFile != null) {
                    // 3.1 清空旧目录; the stored ETag goes first, so an extraction that fails
                    // partway leaves no tag and the next start downloads again.
                    getSharedPreferences(SP_NAME, MODE_PRIVATE).edit().remove(KEY_ETAG).apply();
                    deleteRecursive(destDir);
                    destDir.mkdirs();

                    // 3.2 解压
                    extractZip(zipFile, destDir);
                    // Reached only after extraction succeeds. If extractZip throws, the zip stays
                    // in the cache until the next download overwrites it.
                    zipFile.delete();

                    // 3.3 保存新的 ETag
                    if (newEtag != null) {
                        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                        sp.edit().putString(KEY_ETAG, newEtag).apply();
                    }

                    Log.d(TAG, "✅ 下载并解压完成，目录: " + destDir.getAbsolutePath());

                    // 4. 清除 Glide 磁盘缓存
                    try {
                        // This is Glide's default internal disk cache folder. Deleting it keeps
                        // old cached copies from being shown for files replaced at the same paths.
                        File glideCache = new File(getCacheDir(), "image_manager_disk_cache");
                        deleteRecursive(glideCache);
                        Log.d(TAG, "Glide 磁盘缓存已清空");
                    } catch (Exception e) {
                        Log.e(TAG, "清 Glide 缓存失败: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "下载失败");
                    stopSelf();
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 下载或解压失败: " + e.getMessage(), e);
            } finally {
                // Also runs on the early return above, so every outcome ends with the service
                // stopping.
                stopSelf();
            }
        }).start();
        // If the process is killed mid-download, the system does not restart the service; the
        // check runs again only on the next explicit start.
        return START_NOT_STICKY;
    }

    // ================== 辅助方法 ===================

    /**
     * 获取远端文件的 ETag
     */
    private String fetchRemoteEtag() {
        // Only a 200 reply yields the ETag header. Other codes or any exception give null, which
        // the caller treats as a reason to download anyway. The tag is compared as an opaque
        // string.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ZIP_URL).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Android-App/1.0");

            int code = conn.getResponseCode();
            String etag = null;
            if (code == HttpURLConnection.HTTP_OK) {
                etag = conn.getHeaderField("ETag");
                Log.d(TAG, "远端 ETag: " + etag);
            } else {
                Log.e(TAG, "HEAD 失败，响应码: " + code);
            }
            conn.disconnect();
            return etag;
        } catch (Exception e) {
            Log.e(TAG, "获取 ETag 异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 递归删除目录或文件
     */
    private void deleteRecursive(File fileOrDir) {
        // Children go first because File.delete fails on a non-empty directory. A null listing is
        // skipped, and deleting that directory itself then fails without an error.
        if (fileOrDir == null || !fileOrDir.exists()) return;
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDir.delete();
    }

    /**
     * 下载 zip 文件到缓存目录
     */
    private File downloadZip() throws Exception {
        URL url = new URL(ZIP_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Android-App/1.0");
        connection.setRequestProperty("Accept", "*/*");
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(300000);

        int responseCode = connection.getResponseCode();
        // A null return is logged by the caller as a failed download. Exceptions from this point
        // on propagate to the catch in onStartCommand.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "下载失败，响应码: " + responseCode);
            connection.disconnect();
            return null;
        }

        int contentLength = connection.getContentLength();
        Log.d(TAG, "HTTP响应码: " + responseCode);
        Log.d(TAG, "Content-Length: " + contentLength);

        // An unknown length becomes Integer.MAX_VALUE, so the division below never uses zero. The
        // logged percent then stays 0 until about 21.5 million bytes have been read.
        if (contentLength <= 0) {
            Log.d(TAG, "⚠️ Content-Length未知");
            contentLength = Integer.MAX_VALUE;
        }

        InputStream input = connection.getInputStream();
        File zipFile = new File(getCacheDir(), ZIP_FILE_NAME);
        FileOutputStream output = new FileOutputStream(zipFile);

        byte[] buffer = new byte[4096];
        int bytesRead;
        long totalBytesRead = 0;

        try {
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                if (contentLength > 0) {
                    // The multiplication is done in long, so large files do not overflow. For
                    // example, 2,048,000 of 4,096,000 bytes logs 50%. One line is logged for each
                    // read of up to 4096 bytes.
                    int progress = (int) ((totalBytesRead * 100) / contentLength);
                    Log.d(TAG, "下载进度: " + progress + "%");
                }
            }
        } finally {
            output.close();
            input.close();
            connection.disconnect();
        }

        long fileSize = zipFile.length();
        Log.d(TAG, "下载完成，文件大小: " + fileSize + " bytes");
        return zipFile;
    }

    /**
     * 解压 zip 文件到指定目录
     */
    private void extractZip(File zipFile, File targetDir) throws Exception {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        // 带分隔符比较，防止同名前缀的兄弟目录绕过检查
        String targetPath = targetDir.getCanonicalPath() + File.separator;

        try {
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are resolved against the target, so a name such as "../x" can point
                // outside it.
                File newFile = new File(targetDir, entry.getName());

                // Entries whose canonical path lies outside the target are skipped, and extraction
                // continues with the next entry.
                if (!newFile.getCanonicalPath().startsWith(targetPath)) {
                    zis.closeEntry();
                    continue;
                }

                if (!entry.isDirectory()) {
                    // Parents are created on demand because a zip may list files without separate
                    // directory entries.
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    // A file already at this path is overwritten. Reading stops at the end of the
                    // current entry.
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                } else {
                    newFile.mkdirs();
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }

        Log.d(TAG, "解压完成，目标目录: " + targetDir.getAbsolutePath());
    }
}
