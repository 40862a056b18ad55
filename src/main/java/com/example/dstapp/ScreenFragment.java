/*
 * Shows a CameraX preview with controls for capture, lens flip, gallery and beauty levels, and
 * asks for camera permission before capturing. onViewCreated wires the buttons. startCamera gets
 * the ProcessCameraProvider asynchronously, and bindCameraUseCases then attaches a Preview to the
 * PreviewView and creates a fresh ImageCapture, so capturePhoto can only succeed after that
 * callback has run. Permission handling goes through a counted agree dialog whose count is kept in
 * SharedPreferences, then a runtime request, onRequestPermissionsResult and a dialog that opens
 * system settings. The beauty levels are only stored in fields and edited through dialogs; nothing
 * in this class applies them to frames.
 */
package com.example.dstapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * The camera is bound to this fragment's own lifecycle through bindToLifecycle(this, ...), so
 * CameraX starts and stops it along with the fragment.
 */
public class ScreenFragment extends Fragment {

    /**
     * bindCameraUseCases sends the preview to its surface provider and binds nothing while it is
     * null.
     */
    private PreviewView previewView;
    /**
     * Replaced by a new instance on every bind and null until the first bind, which capturePhoto
     * reports with its not-ready toast.
     */
    private ImageCapture imageCapture;

    /**
     * Null until startCamera's future completes, and null again after onDestroyView; onResume and
     * the permission paths call startCamera only when this is null.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Toggled between front and back by the flip button, and only read when use cases are bound,
     * so a change takes effect on the next bindCameraUseCases.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    // 拍照快门音
    private android.media.MediaActionSound mediaActionSound;

    // 美颜参数
    private int faceSlimLevel = 0;
    /**
     * Levels run from 0 to 100 as set by the seek bar dialogs, with 0 meaning off; they exist only
     * in this instance and start at 0 when the fragment is recreated.
     */
    private int whiteLevel = 0;
    private int eyeLevel = 0;
    private int eyeshadowLevel = 0;
    /**
     * 0 selects the deep option and any other value the colorful option in showEyeshadowDialog.
     */
    private int eyeshadowColor = 0;
    private int eyebrowLevel = 0;
    private int eyelashLevel = 0;

    /**
     * onRequestPermissionsResult matches on this code and ignores results for any other code.
     */
    private static final int REQ_CAMERA = 8193;

    // ==================== 相机权限弹窗控制 ====================
    private static final String SP_RATIONALE = "camera_rationale_sp";
    /**
     * Counts how many agree dialogs have been shown; it is stored in the preferences file named by
     * SP_RATIONALE, so it persists across app launches.
     */
    private static final String KEY_RATIONALE_COUNT = "rationale_count";
    /**
     * Once the stored count reaches this value, capture taps stop showing the agree dialog and go
     * straight to the permission check.
     */
    private static final int CAMERA_RATIONALE_MAX = 5;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shutter sound is preloaded here so capturePhoto can play it without a load delay;
        // onDestroyView releases it.
        mediaActionSound = new android.media.MediaActionSound();
        mediaActionSound.load(android.media.MediaActionSound.SHUTTER_CLICK);

        previewView = view.findViewById(R.id.texture_view_camera);

        // The preview starts here only if permission is already held; otherwise it starts after a
        // grant in onRequestPermissionsResult, or on a later onResume.
        if (allPermissionsGranted()) {
            startCamera();
        }

        // 拍照
        ImageButton btnCapture = view.findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(v -> {
            // While the count is 0 to 4, every tap shows the agree dialog and raises the count,
            // even if permission is already granted. On a fresh install, taps one to five each
            // show the dialog; the sixth tap finds a count of 5 and captures directly when
            // permission is held.
            if (getRationaleShownCount() < CAMERA_RATIONALE_MAX) {
                showCameraRationaleBeforeCapture();
            } else {
                if (allPermissionsGranted()) {
                    capturePhoto();
                } else {
                    showPermissionRationaleDialog();
                }
            }
        });

        // 翻转
        ImageButton btnSwitch = view.findViewById(R.id.btn_flip);
        btnSwitch.setOnClickListener(v -> {
            if (!allPermissionsGranted()) {
                showPermissionRationaleDialog();
                return;
            }
            // The flip takes effect through an immediate rebind. bindToLifecycle failures only log
            // and toast, so lensFacing stays switched whether or not the bind succeeds.
            lensFacing = (lensFacing == CameraSelector.LENS_FACING_FRONT)
                    ? CameraSelector.LENS_FACING_BACK
                    : CameraSelector.LENS_FACING_FRONT;
            bindCameraUseCases();
        });

        // 相册
        ImageButton btnAlbum = view.findViewById(R.id.btn_album);
        btnAlbum.setOnClickListener(v -> openSystemGallery());

        // 美颜按钮
        TextView faceSlim = view.findViewById(R.id.btn_beauty_face);
        TextView white = view.findViewById(R.id.btn_beauty_white);
        TextView eye = view.findViewById(R.id.btn_beauty_eye);
        TextView eyeshadow = view.findViewById(R.id.btn_beauty_eyeshadow);
        TextView eyebrow = view.findViewById(R.id.btn_beauty_eyebrow);
        TextView eyelash = view.findViewById(R.id.btn_beauty_eyelash);

        // Each lambda writes the confirmed level back into its own field, because showBeautyDialog
        // receives only the current value and cannot assign the field itself.
        faceSlim.setOnClickListener(v -> showBeautyDialog("瘦脸", faceSlimLevel, level -> faceSlimLevel = level));
        white.setOnClickListener(v -> showBeautyDialog("美白", whiteLevel, level -> whiteLevel = level));
        eye.setOnClickListener(v -> showBeautyDialog("大眼", eyeLevel, level -> eyeLevel = level));
        eyebrow.setOnClickListener(v -> showBeautyDialog("眉毛", eyebrowLevel, level -> eyebrowLevel = level));
        eyelash.setOnClickListener(v -> showBeautyDialog("睫毛", eyelashLevel, level -> eyelashLevel = level));
        // Eyeshadow uses a separate dialog because it stores a color choice as well as a level.
        eyeshadow.setOnClickListener(v -> showEyeshadowDialog());

        TextView btnGenPoster = view.findViewById(R.id.btn_generate_poster);
        btnGenPoster.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), PosterActivity.class));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check avoids binding a second time while a provider is held. After
        // onDestroyView clears it, returning to the fragment starts the camera again, and a
        // permission granted in system settings is picked up here.
        if (allPermissionsGranted() && cameraProvider == null) {
            startCamera();
        }
    }

    // ==================== 拍照前的“同意并继续”弹窗 ====================
    private void showCameraRationaleBeforeCapture() {
        // A detached fragment has no context for the dialog, so nothing is shown and the count is
        // not raised.
        if (getContext() == null) return;

        // The count goes up when the dialog is shown, not when the user agrees, so a cancelled
        // dialog also uses up one of the CAMERA_RATIONALE_MAX showings.
        increaseRationaleShownCount();

        // Reuses the settings dialog's layout and relabels its buttons below; the root is null
        // because the AlertDialog supplies the parent.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_permission_rationale, null);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setCancelable(false)
                .create();

        // A transparent window background removes the default dialog frame, so only the inflated
        // layout's own drawing shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button btnAgree = view.findViewById(R.id.btn_go_settings);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnAgree.setText("同意并继续");
        btnAgree.setOnClickListener(v -> {
            dialog.dismiss();
            // startCamera binds asynchronously, so a capture after it waits on the same future and
            // runs once the bind has made imageCapture.
            if (allPermissionsGranted()) {
                if (cameraProvider == null) startCamera().addListener(this::capturePhoto, ContextCompat.getMainExecutor(requireContext()));
                else capturePhoto();
            } else {
                // The answer arrives in onRequestPermissionsResult under REQ_CAMERA.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            }
        });

        btnCancel.setText("取消");
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            Toast.makeText(requireContext(), "您取消了授权，无法使用相机", Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    // ==================== 弹窗显示次数计数 ====================
    private int getRationaleShownCount() {
        // The count is read from preferences on every call, so it survives process death.
        SharedPreferences sp = requireContext().getSharedPreferences(SP_RATIONALE, Context.MODE_PRIVATE);
        return sp.getInt(KEY_RATIONALE_COUNT, 0);
    }

    private void increaseRationaleShownCount() {
        SharedPreferences sp = requireContext().getSharedPreferences(SP_RATIONALE, Context.MODE_PRIVATE);
        int count = getRationaleShownCount();
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next read already sees count + 1.
        sp.edit().putInt(KEY_RATIONALE_COUNT, count + 1).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as a denial and leads to the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This follows the same start-then-capture order as the agree button.
                if (cameraProvider == null) startCamera().addListener(this::capturePhoto, ContextCompat.getMainExecutor(requireContext()));
                else capturePhoto();
            } else {
                showPermissionRationaleDialog();
            }
        }
    }

    // ==================== 权限未授予弹窗 ====================
    private void showPermissionRationaleDialog() {
        // Nothing is shown when the fragment is detached or its activity is finishing, because the
        // dialog needs a live window.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        // Posting 100 ms later on the main looper delays the dialog until the current callback has
        // returned. The context is checked again because the fragment may detach during that gap.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getContext() == null) return;

            View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_permission_rationale, null);
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setView(view)
                    .setCancelable(false)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            Button btnSettings = view.findViewById(R.id.btn_go_settings);
            Button btnCancel = view.findViewById(R.id.btn_cancel);

            btnSettings.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's details page in system settings, where camera access can be
                // granted; once it is, onResume starts the camera.
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivity(intent);
            });

            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                Toast.makeText(requireContext(), "您取消了授权，无法使用相机", Toast.LENGTH_SHORT).show();
            });

            dialog.show();
        }, 100);
    }

    /**
     * Callback through which a beauty dialog hands back the level confirmed by the user.
     */
    interface OnLevelSaved {
        void onSaved(int value);
    }

    // 普通美颜弹窗
    private void showBeautyDialog(String title, int currentValue, OnLevelSaved onSaved) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0, for example, pad is 40 px and the top padding
        // is 20 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        int topPad = pad / 2;
        layout.setPadding(pad, topPad, pad, 0);

        TextView textLabel = new TextView(requireContext());
        // The label shows the stored level when the dialog opens and then follows the slider while
        // it is dragged.
        textLabel.setText(title + "强度：" + currentValue);
        textLabel.setTextSize(16);
        layout.addView(textLabel);

        SeekBar seekBar = new SeekBar(requireContext());
        seekBar.setMax(100);
        seekBar.setProgress(currentValue);

        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekParams.topMargin = topPad;
        seekBar.setLayoutParams(seekParams);
        layout.addView(seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                textLabel.setText(title + "强度：" + progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("确定", (d, which) -> {
                    // Only the confirm button saves; cancelling or dismissing the dialog leaves
                    // the field unchanged, even if the slider moved.
                    int val = seekBar.getProgress();
                    onSaved.onSaved(val);
                    // A level of 0 is reported as the effect being switched off rather than as
                    // strength 0.
                    String tip = val == 0 ? "已关闭" + title : title + "强度：" + val;
                    Toast.makeText(requireContext(), tip, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .create();

        // Window attributes are changed after show(), when the window exists. lp.y moves the
        // dialog 200 dp below its default centered position (400 px at density 2.0), and dimming
        // is removed so the camera preview behind it stays fully visible.
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.y = (int) (200 * getResources().getDisplayMetrics().density);
            lp.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    // 眼影弹窗
    private void showEyeshadowDialog() {
        // Builds the same layout as showBeautyDialog plus a two-option color group, and reads and
        // writes eyeshadowLevel and eyeshadowColor directly instead of going through a callback.
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        int topPad = pad / 2;
        layout.setPadding(pad, topPad, pad, 0);

        TextView textLabel = new TextView(requireContext());
        textLabel.setText("眼影强度：" + eyeshadowLevel);
        textLabel.setTextSize(16);
        layout.addView(textLabel);

        SeekBar seekBar = new SeekBar(requireContext());
        seekBar.setMax(100);
        seekBar.setProgress(eyeshadowLevel);

        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekParams.topMargin = topPad;
        seekBar.setLayoutParams(seekParams);
        layout.addView(seekBar);

        TextView textColor = new TextView(requireContext());
        textColor.setText("眼影颜色：");
        textColor.setTextSize(16);
        LinearLayout.LayoutParams colorLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        colorLabelParams.topMargin = topPad;
        textColor.setLayoutParams(colorLabelParams);
        layout.addView(textColor);

        RadioGroup radioGroup = new RadioGroup(requireContext());
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton btnDeep = new RadioButton(requireContext());
        btnDeep.setText("深色");
        btnDeep.setId(View.generateViewId());
        RadioButton btnColorful = new RadioButton(requireContext());
        btnColorful.setText("彩色");
        btnColorful.setId(View.generateViewId());

        radioGroup.addView(btnDeep);
        radioGroup.addView(btnColorful);
        layout.addView(radioGroup);

        // Exactly one option is preselected, so the confirm handler can derive the color from the
        // deep button alone.
        if (eyeshadowColor == 0) btnDeep.setChecked(true);
        else btnColorful.setChecked(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                textLabel.setText("眼影强度：" + progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("眼影")
                .setView(layout)
                .setPositiveButton("确定", (d, which) -> {
                    eyeshadowLevel = seekBar.getProgress();
                    // Since one button is always checked, an unchecked deep button means colorful.
                    int colorIndex = btnDeep.isChecked() ? 0 : 1;
                    eyeshadowColor = colorIndex;

                    // The color is stored even when the level is 0, so the choice is kept for the
                    // next time the dialog opens.
                    if (eyeshadowLevel == 0) {
                        Toast.makeText(requireContext(), "已关闭眼影", Toast.LENGTH_SHORT).show();
                    } else {
                        String colorName = colorIndex == 0 ? "深色" : "彩色";
                        Toast.makeText(requireContext(), "眼影：" + colorName + " 强度 " + eyeshadowLevel, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .create();

        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.y = (int) (200 * getResources().getDisplayMetrics().density);
            lp.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    // ================= CameraX 核心逻辑 =================
    private void capturePhoto() {
        // Null until bindCameraUseCases has run once; the startup and permission paths can reach
        // this method before that happens.
        if (imageCapture == null) {
            Toast.makeText(requireContext(), "相机未就绪", Toast.LENGTH_SHORT).show();
            return;
        }

        // The shutter sound plays before the capture request, whether or not the save later
        // succeeds.
        if (mediaActionSound != null) mediaActionSound.play(android.media.MediaActionSound.SHUTTER_CLICK);

        // A millisecond timestamp keeps names distinct between successive captures.
        String fileName = "DST_" + System.currentTimeMillis();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Android 10; on earlier versions the row gets MediaStore's
        // default image location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DSTApp");
        }

        // CameraX writes the JPEG straight into a new MediaStore row built from these values, so
        // no file path is handled in this class.
        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(requireContext().getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).build();

        // The callbacks run on the main executor, so they can show toasts directly; they use the
        // application context because the user may have left the page by then.
        Context appContext = requireContext().getApplicationContext();
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(requireContext()),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                        Toast.makeText(appContext, "已保存到相册", Toast.LENGTH_LONG).show();
                        Log.d("CameraX", "照片已保存: " + results.getSavedUri());
                    }
                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Log.e("CameraX", "拍照失败: " + exception.getMessage(), exception);
                        Toast.makeText(appContext, "拍摄失败: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openSystemGallery() {
        // ACTION_PICK lets the user choose an image in a gallery app. The chosen image is never
        // read, because the intent is sent with startActivity and no result is awaited.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            startActivity(intent);
        } catch (Exception e) {
            // If no activity handles the intent, startActivity throws, and the exception is
            // reported here as a missing gallery app.
            Toast.makeText(requireContext(), "未找到相册应用", Toast.LENGTH_SHORT).show();
        }
    }

    private ListenableFuture<ProcessCameraProvider> startCamera() {
        // getInstance returns a future. The listener runs on the main thread once the provider is
        // ready, stores it for the null checks elsewhere, and binds the use cases; listeners added
        // to the returned future later run after it.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases();
            } catch (ExecutionException | InterruptedException e) {
                // On failure cameraProvider stays null, so the next onResume with permission held
                // tries again.
                Log.e("CameraX", "相机启动失败", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
        return cameraProviderFuture;
    }

    private void bindCameraUseCases() {
        // When called from the flip button before a provider exists, this returns without effect,
        // although lensFacing has already changed.
        if (cameraProvider == null || previewView == null) return;

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // Both use cases are rebuilt on every bind, so the ImageCapture used by capturePhoto
        // always belongs to the current lens.
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder().build();

        try {
            // unbindAll first drops the previous lens's use cases; the new ones are then tied to
            // this fragment's lifecycle.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        } catch (Exception exc) {
            Log.e("CameraX", "绑定相机用例失败", exc);
            Toast.makeText(requireContext(), "相机启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean allPermissionsGranted() {
        // Only the CAMERA permission is checked.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the sound here pairs with loading it in onViewCreated, which runs again when a
        // new view is created.
        if (mediaActionSound != null) {
            mediaActionSound.release();
            mediaActionSound = null;
        }
        // Clearing the provider makes onResume or the permission paths call startCamera again for
        // the next view.
        cameraProvider = null;
    }
}
