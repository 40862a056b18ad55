/*
 * Tests ScreenFragment's camera page inside a bare FragmentActivity. The permission dialog counts
 * its showings in camera_rationale_sp and switches to a settings variant after five. A granted
 * camera saves a capture, and a flip replaces the private imageCapture field. The album and poster
 * buttons start their intents, and each beauty dialog remembers the level and eyeshadow choice it
 * was last given. The fragment is kept in a field so reflection can read it.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The camera page. */
public class ScreenTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ScreenFragment screen = new ScreenFragment();

    /**
     * The looper is idled after commitNow so work posted while the page starts has run.
     */
    private FragmentActivity host() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the showing counter the fragment keeps in camera_rationale_sp, with 0 before any
     * showing.
     */
    private int rationaleCount() {
        return app.getSharedPreferences("camera_rationale_sp", Context.MODE_PRIVATE).getInt("rationale_count", 0);
    }

    @Test
    public void theRationaleShowsFiveTimesThenTheSettingsDialog() {
        FragmentActivity host = host();
        for (int i = 1; i <= 5; i++) {
            // Each of the first five capture taps raises the count by one and shows the dialog
            // with its agree label. Cancelling toasts that the camera cannot be used.
            host.findViewById(R.id.btn_capture).performClick();
            assertEquals(i, rationaleCount());
            Button cancel = latest().findViewById(R.id.btn_cancel);
            assertEquals("同意并继续", ((Button) latest().findViewById(R.id.btn_go_settings)).getText().toString());
            cancel.performClick();
            assertEquals("您取消了授权，无法使用相机", ShadowToast.getTextOfLatestToast());
        }
        host.findViewById(R.id.btn_capture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The sixth tap leaves the count at 5 and shows the same dialog layout with its settings
        // label.
        assertEquals(5, rationaleCount());
        assertEquals("去设置", ((Button) latest().findViewById(R.id.btn_go_settings)).getText().toString());
        latest().findViewById(R.id.btn_go_settings).performClick();
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.example.dstapp", settings.getDataString());
    }

    /**
     * Reads the private imageCapture field by reflection, so a flip can be shown to replace the
     * instance.
     */
    private Object imageCapture() throws Exception {
        Field f = ScreenFragment.class.getDeclaredField("imageCapture");
        f.setAccessible(true);
        return f.get(screen);
    }

    @Test
    public void withPermissionACaptureIsSavedAndFlipRebinds() throws Exception {
        // The permission is granted before the page is built, so it is present from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity host = host();
        host.findViewById(R.id.btn_capture).performClick();
        // The capture path still goes through the dialog's btn_go_settings button before the save
        // toast.
        latest().findViewById(R.id.btn_go_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());

        Object before = imageCapture();
        host.findViewById(R.id.btn_flip).performClick();
        // A flip rebinds the camera, leaving a different imageCapture object.
        assertNotSame(before, imageCapture());

        host.findViewById(R.id.btn_album).performClick();
        Intent album = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The album button asks the system to pick any image type.
        assertEquals("image/*", album.getType());

        host.findViewById(R.id.btn_generate_poster).performClick();
        assertEquals(PosterActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantingTheCameraOnFirstUseTakesThePhotoWhichIsSavedAfterLeaving() {
        FragmentActivity host = host();
        host.findViewById(R.id.btn_capture).performClick();
        latest().findViewById(R.id.btn_go_settings).performClick();
        // The recorded request is answered by hand with its own request code and permissions,
        // after the shadow application has granted the camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.btn_capture).performClick();
        latest().findViewById(R.id.btn_go_settings).performClick();
        // A second capture is started and the fragment is removed straight away.
        host.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, two toasts have been shown, so the second photo's save still reports after
        // the fragment has left.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * The custom form's first child is the dialog layout. Its child 0 is the label and child 1 the
     * SeekBar; eyeshadow adds a RadioGroup at child 3. Setting progress and pressing OK, then
     * idling, lets the result toast show.
     */
    private static void setLevel(AlertDialog dialog, int level) {
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((SeekBar) form.getChildAt(1)).setProgress(level);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachBeautyDialogKeepsItsLevel() {
        FragmentActivity host = host();
        int[] buttons = {R.id.btn_beauty_face, R.id.btn_beauty_white, R.id.btn_beauty_eye, R.id.btn_beauty_eyebrow, R.id.btn_beauty_eyelash};
        String[] names = {"瘦脸", "美白", "大眼", "眉毛", "睫毛"};
        for (int i = 0; i < buttons.length; i++) {
            host.findViewById(buttons[i]).performClick();
            // Each dialog is set to 10 + i, and the toast names that effect and its level.
            setLevel(latest(), 10 + i);
            assertEquals(names[i] + "强度：" + (10 + i), ShadowToast.getTextOfLatestToast());
            host.findViewById(buttons[i]).performClick();
            ViewGroup form = (ViewGroup) ((ViewGroup) latest().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            // Reopening shows the remembered level in the label.
            assertEquals(names[i] + "强度：" + (10 + i), ((TextView) form.getChildAt(0)).getText().toString());
            // Level 0 counts as turning the effect off and produces the closed toast instead of a
            // level.
            setLevel(latest(), 0);
            assertEquals("已关闭" + names[i], ShadowToast.getTextOfLatestToast());
        }

        host.findViewById(R.id.btn_beauty_eyeshadow).performClick();
        ViewGroup form = (ViewGroup) ((ViewGroup) latest().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((RadioButton) ((RadioGroup) form.getChildAt(3)).getChildAt(1)).setChecked(true);
        setLevel(latest(), 30);
        assertEquals("眼影：彩色 强度 30", ShadowToast.getTextOfLatestToast());
        host.findViewById(R.id.btn_beauty_eyeshadow).performClick();
        form = (ViewGroup) ((ViewGroup) latest().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Reopening shows the radio still checked and the SeekBar still at 30.
        assertTrue(((RadioButton) ((RadioGroup) form.getChildAt(3)).getChildAt(1)).isChecked());
        assertEquals(30, ((SeekBar) form.getChildAt(1)).getProgress());
    }
}
