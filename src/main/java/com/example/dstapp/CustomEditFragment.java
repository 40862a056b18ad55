/*
 * Shows six image squares that the user fills from the system content picker. Each picked image is
 * copied to a private file, and its path is stored per square in shared preferences. A square's
 * image can also be sent to a chosen item. onCreateView sets the plus placeholders, restores saved
 * images, then binds listeners, and onResume binds them again so the level VipManager reports at
 * that moment decides whether squares and dots respond. A square click stores its index in
 * currentSelectedIndex before launching the picker, and the picker callback reads that field to
 * choose where the copy goes.
 */
package com.example.dstapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CustomEditFragment extends Fragment {

    private static final String TAG = "CustomEdit";

    // 方框控件IDs
    private final int[] imageIds = {
            R.id.img_square_1,
            R.id.img_square_2,
            R.id.img_square_3,
            R.id.img_square_4,
            R.id.img_square_5,
            R.id.img_square_6
    };

    private final int[] gateIds = {
            R.id.gate_square_1,
            R.id.gate_square_2,
            R.id.gate_square_3,
            R.id.gate_square_4,
            R.id.gate_square_5,
            R.id.gate_square_6
    };

    private int currentSelectedIndex = -1;
    private View rootView;

    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * activity result API requires. GetContent hands the callback a null uri when the picker is
     * closed without a choice.
     */
    private final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // An index of -1 means no square was clicked in this fragment instance, for
                // example after the fragment was recreated while the picker was open, and such a
                // result is dropped.
                if (uri == null || currentSelectedIndex == -1) return;

                // Copied into a local so a later square click during the background copy cannot
                // send this result to another square.
                final int index = currentSelectedIndex;
                // The thread may end after the user has left, so it copies and saves through the
                // application context and the UI update checks that the view is still there.
                final Context appContext = requireContext().getApplicationContext();

                // The file copy and the preferences write run off the main thread, and only the
                // view update is posted back to the main looper.
                new Thread(() -> {
                    // 复制到本地
                    String localPath = copyUriToLocal(appContext, uri, index);

                    // A null path means the copy failed and was logged, so neither the preferences
                    // nor the view are touched.
                    if (localPath != null) {
                        // 保存到SP（方框图片）
                        appContext
                                .getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("img_path_" + index, localPath)
                                .apply();
                        Log.d(TAG, "保存图片路径到SP: img_path_" + index + " = " + localPath);

                        // 更新UI图片
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (getView() == null) return;
                            // index is always within imageIds because currentSelectedIndex is only
                            // set from the loop over imageIds in bindVipInteractions.
                            ImageView img = requireView().findViewById(imageIds[index]);
                            if (img != null) {
                                img.setPadding(0,0,0,0);
                                // Converts 16dp to pixels with rounding: at density 2.75 this is
                                // 16 * 2.75 + 0.5 = 44.5, truncated to 44.
                                int r = (int)(16 * requireContext().getResources().getDisplayMetrics().density + 0.5f); // 16dp圆角
                                // Both caches are skipped, so every load decodes the file from
                                // disk.
                                Glide.with(requireContext())
                                        .load(new File(localPath))
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .transform(new CenterCrop(), new RoundedCorners(r))
                                        .into(img);
                                Log.d(TAG, "UI更新: 方框[" + index + "] 加载图片完成");
                            }
                        });
                    }
                }).start();
            });

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_edit, container, false);

        // gateIds is indexed with the same i as imageIds, so both arrays must keep the same length
        // and order.
        for (int i = 0; i < imageIds.length; i++) {
            ImageView square = rootView.findViewById(imageIds[i]);
            Resources res = getResources();
            // The dot ids are found by name at run time, btn_cast_to_vip_1 through
            // btn_cast_to_vip_6, while the arrays are indexed 0 to 5. getIdentifier returns 0 when
            // no such name exists.
            int btnCastId = res.getIdentifier("btn_cast_to_vip_" + (i + 1), "id", requireContext().getPackageName());
            ImageView btnCast = rootView.findViewById(btnCastId);
            VipGateLayout gate = rootView.findViewById(gateIds[i]);

            // 初始显示 + 号
            square.setImageResource(R.drawable.ic_add);
            // 40dp of padding shrinks the plus icon inside the square: at density 2.0 this is 40 *
            // 2.0 + 0.5 = 80.5, giving 80 px.
            int p = (int)(40 * getResources().getDisplayMetrics().density + 0.5f);
            square.setPadding(p, p, p, p);

            // 小圆点常显
            if (btnCast != null) btnCast.setVisibility(View.VISIBLE);

            // 设置门禁：VIP3才显示
            if (gate != null) {
                // Required level 3 is the same threshold bindVipInteractions uses to decide
                // whether squares respond.
                gate.setFeatureMode(true);
                gate.setRequiredVipLevel(3);
            }
        }

        // Saved images replace the placeholder just set, and squares without a saved path or file
        // keep the plus icon.
        restoreAllImages(rootView);
        // Each call to bindVipInteractions replaces or clears the previous listeners instead of
        // adding to them, so calling it again from onResume is harmless.
        bindVipInteractions(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Initialized with the application context before bindVipInteractions reads the level
        // again.
        VipManager.init(requireContext().getApplicationContext());
        if (rootView != null) {
            bindVipInteractions(rootView);
        }
    }

    // 交互控制：根据VIP等级动态开关方框和小圆点的交互
    private void bindVipInteractions(View rootView) {
        // Any level below 3, including 0, freezes all six squares and dots.
        boolean isVip = VipManager.getVipLevel(requireContext()) >= 3;

        for (int i = 0; i < imageIds.length; i++) {
            ImageView square = rootView.findViewById(imageIds[i]);
            final int index = i;

            Resources res = getResources();
            int btnCastId = res.getIdentifier("btn_cast_to_vip_" + (i + 1), "id", requireContext().getPackageName());
            ImageView btnCast = rootView.findViewById(btnCastId);

            // The squares and dots stay visible in this branch, but taps and long presses do
            // nothing.
            if (!isVip) {
                // 冻结：禁用交互
                if (square != null) {
                    square.setOnClickListener(null);
                    square.setOnLongClickListener(null);
                    square.setClickable(false);
                    square.setLongClickable(false);
                    square.setFocusable(false);
                }
                if (btnCast != null) {
                    btnCast.setOnClickListener(null);
                    btnCast.setClickable(false);
                    btnCast.setFocusable(false);
                }
            } else {
                // 激活：恢复所有功能
                if (square != null) {
                    // Restores the flags that the frozen branch cleared.
                    square.setClickable(true);
                    square.setLongClickable(true);
                    square.setOnClickListener(v -> {
                        // The index must be stored before the launch because the picker callback
                        // reads this field, not the lambda's captured value.
                        currentSelectedIndex = index;
                        pickImageLauncher.launch("image/*");
                    });

                    // 长按清除（只在VIP激活时有效）
                    square.setOnLongClickListener(v -> {
                        // 清除SP中的记录
                        requireContext()
                                .getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE)
                                .edit()
                                .remove("img_path_" + index)
                                .apply();

                        // Each pick writes a new timestamped file, so this removes every copy made
                        // for the square. The underscore after the index keeps the prefix matching
                        // only this index's files.
                        File dir = requireContext().getFilesDir();
                        File[] files = dir.listFiles((d, name) ->
                                name.startsWith("custom_edit_img_" + index + "_") && name.endsWith(".jpg"));
                        // listFiles returns null if the directory cannot be listed, and then
                        // nothing is deleted.
                        if (files != null) {
                            for (File f : files) {
                                f.delete();
                            }
                        }
                        // 清除Glide加载
                        Glide.with(requireContext()).clear(square);
                        // 恢复 +
                        square.setImageResource(R.drawable.ic_add);
                        // Uses the same 40dp padding as onCreateView, so a cleared square looks
                        // like one that was never filled.
                        int p = (int)(40 * getResources().getDisplayMetrics().density + 0.5f);
                        square.setPadding(p, p, p, p);

                        Log.d(TAG, "长按清除: 方框[" + index + "] 所有数据已清除");
                        Toast.makeText(requireContext(), "已清除", Toast.LENGTH_SHORT).show();
                        return true;
                    });
                }

                if (btnCast != null) {
                    // 小圆点点击：投屏
                    btnCast.setClickable(true);
                    btnCast.setOnClickListener(v -> {
                        castImageFromSquare(index);
                    });
                }
            }
        }
    }

    // 小圆点投屏：把方框图片发送到选中的 Item
    private void castImageFromSquare(int index) {
        // The try covers reading preferences and building the dialog. The choice handler runs
        // later, outside it.
        try {
            // 获取SP中的localPath
            String localPath = requireContext()
                    .getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE)
                    .getString("img_path_" + index, null);

            // No stored path means the square was never filled or was cleared by a long press.
            if (localPath == null) {
                Toast.makeText(requireContext(), "请先选择一张图片", Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d(TAG, "=== 小圆点点击 === 方框index=" + index + " localPath=" + localPath);

            // 动态创建所有 Item
            int[] allItemIds = VipImageManager.getAllItemIds(
                    requireContext().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                            .getInt("total_item_count", 6)
            );
            // total_item_count falls back to 6 when it was never saved. Names are built in
            // allItemIds order, so dialogWhich indexes both arrays alike.
            String[] items = new String[allItemIds.length];
            for (int j = 0; j < allItemIds.length; j++) {
                items[j] = VipImageManager.getItemName(allItemIds[j]);
            }

            // 弹出单选Dialog
            new AlertDialog.Builder(requireContext())
                    .setTitle("请选择要投屏的 Item")
                    .setSingleChoiceItems(items, -1, (dialog, dialogWhich) -> {
                        // The dialog opens with -1 as its initial choice, so nothing is
                        // preselected. The bounds check keeps allItemIds[dialogWhich] in range.
                        if (dialogWhich >= 0 && dialogWhich < allItemIds.length) {
                            int targetItemId = allItemIds[dialogWhich];
                            Log.d(TAG, "=== 用户选择了 === dialogWhich=" + dialogWhich
                                    + " targetItemId=" + targetItemId
                                    + " 方框index=" + index
                                    + " localPath=" + localPath);

                            // The key uses the dialog position, not targetItemId. HomeAdapter
                            // reads selected_vip_image_path_ plus its adapter position, so picking
                            // the third entry (dialogWhich 2) shows the image on the card at
                            // position 2.
                            requireContext()
                                    .getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("selected_vip_image_path_" + dialogWhich, localPath)
                                    .apply();

                            // 记录最近一次传递的图片和目标 Item
                            requireContext()
                                    .getSharedPreferences("image_transfer", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("last_image_path", localPath)
                                    .putInt("last_target_item_id", targetItemId)
                                    .apply();

                            Toast.makeText(requireContext(),
                                    "已发送到 " + VipImageManager.getItemName(targetItemId),
                                    Toast.LENGTH_SHORT).show();

                            // Dismissed only after a valid choice, so an out-of-range value leaves
                            // the dialog open.
                            dialog.dismiss();
                        } else {
                            Log.e(TAG, "非法which值: " + dialogWhich);
                        }
                    })
                    .show();
        } catch (Exception e) {
            // The toast shows the exception message, which can be null.
            Log.e(TAG, "小圆点点击异常", e);
            Toast.makeText(requireContext(), "操作失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 恢复所有方框图片
    private void restoreAllImages(View rootView) {
        // Reads the same file name and img_path_ keys that the picker callback writes.
        SharedPreferences sp = requireContext().getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE);

        for (int i = 0; i < imageIds.length; i++) {
            String localPath = sp.getString("img_path_" + i, null);
            if (localPath != null) {
                File file = new File(localPath);
                // A stored path whose file no longer exists is skipped without removing the key,
                // so that square keeps its plus icon.
                if (file.exists()) {
                    ImageView img = rootView.findViewById(imageIds[i]);
                    if (img != null) {
                        // Padding is cleared so the image fills the square instead of sitting
                        // inside the 40dp placeholder inset.
                        img.setPadding(0,0,0,0);
                        int r = (int)(16 * requireContext().getResources().getDisplayMetrics().density + 0.5f);
                        Glide.with(requireContext())
                                .load(file)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .transform(new CenterCrop(), new RoundedCorners(r))
                                .into(img);
                        Log.d(TAG, "恢复图片: 方框[" + i + "] path=" + localPath);
                    }
                }
            }
        }
    }

    /**
     * Returns the absolute path of the new file, or null after any exception, including a failure
     * to open the uri.
     */
    private String copyUriToLocal(Context context, Uri uri, int index) {
        try {
            // The timestamp makes each copy's name unique, so a new pick never overwrites an
            // earlier copy. The long-press handler finds all copies for a square through the
            // custom_edit_img_ index prefix.
            String localFileName = "custom_edit_img_" + index + "_" + System.currentTimeMillis() + ".jpg";
            File localFile = new File(context.getFilesDir(), localFileName);
            // try-with-resources closes both streams when the block ends, whether or not the copy
            // throws.
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(localFile)) {
                // Copies in 4096-byte chunks until read returns -1 at end of stream, writing only
                // len bytes of each chunk.
                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
                fos.flush();
            }
            Log.d(TAG, "复制图片到唯一文件: " + localFile.getAbsolutePath());
            return localFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "复制图片异常", e);
            e.printStackTrace();
            return null;
        }
    }
}
