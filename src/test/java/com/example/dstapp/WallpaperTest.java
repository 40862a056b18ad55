/*
 * Drives WallpaperPreviewActivity, opened on a PNG written to the files dir, and
 * StaticLiveWallpaperService engines called by hand. Without a login, tapping the gate must start
 * PayActivity. After smsLogin and buy(2), the same tap must start the system live-wallpaper picker
 * for this service and leave a screen-sized cache file. It must also push images to both running
 * and newly created engines.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The wallpaper preview and the live wallpaper it hands its image to. */
public class WallpaperTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 40x80 single-colour PNG; its 40 px width is how the last test tells a picked image
     * apart from the double-width cache.
     */
    private File image(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private WallpaperPreviewActivity preview(File image) {
        Intent open = new Intent(app, WallpaperPreviewActivity.class).putExtra("IMAGE_PATH", image.getAbsolutePath());
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, open).setup().get();
    }

    @Test
    public void belowVip3ThePreviewShowsTheClockAndTheGateOpensPay() throws Exception {
        WallpaperPreviewActivity preview = preview(image("w.png", Color.RED));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()),
                ((TextView) preview.findViewById(R.id.tv_preview_time)).getText().toString());
        assertEquals(new SimpleDateFormat("M月d日 EEEE", Locale.getDefault()).format(new Date()),
                ((TextView) preview.findViewById(R.id.tv_preview_date)).getText().toString());
        preview.findViewById(R.id.gate_wallpaper).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    /** The bitmap the engine draws. */
    private static Bitmap shown(WallpaperService.Engine engine) {
        try {
            // Reads the private currentBitmap field from the engine's runtime class; if the field
            // is missing, every caller fails with an AssertionError.
            Field f = engine.getClass().getDeclaredField("currentBitmap");
            f.setAccessible(true);
            return (Bitmap) f.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void atVip3TheImageBecomesTheLiveWallpaper() throws Exception {
        smsLogin();
        buy(2);
        StaticLiveWallpaperService service = Robolectric.buildService(StaticLiveWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        // A fresh engine, before any image is chosen, holds no bitmap.
        assertEquals(null, shown(engine));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
        WallpaperPreviewActivity preview = preview(image("w.png", Color.RED));
        preview.findViewById(R.id.gate_wallpaper).performClick();
        // The picker may be started after the click returns, so the test polls before popping it.
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent picker = shadowOf(preview).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(app, StaticLiveWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        File cache = new File(app.getCacheDir(), "live_wallpaper_cache.jpg");
        Bitmap wide = BitmapFactory.decodeFile(cache.getAbsolutePath());
        // The cache is twice the display width and its full height; e.g. a 320x470 px display
        // gives 640x470.
        assertEquals(2 * app.getResources().getDisplayMetrics().widthPixels, wide.getWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, wide.getHeight());
        // This engine was created before the image existed, so any bitmap here must have arrived
        // through the service's update path.
        Bitmap fromBroadcast = shown(engine);
        assertEquals(wide.getWidth(), fromBroadcast.getWidth());

        WallpaperService.Engine next = service.onCreateEngine();
        next.onCreate(null);
        next.onSurfaceCreated(null);
        // A new engine starts with the latest image rather than null.
        assertEquals(wide.getWidth(), shown(next).getWidth());

        app.sendBroadcast(new Intent(StaticLiveWallpaperService.ACTION_UPDATE_WALLPAPER)
                .setPackage(app.getPackageName())
                .putExtra(StaticLiveWallpaperService.EXTRA_BITMAP_PATH, image("other.png", Color.BLUE).getAbsolutePath()));
        // The blue image is 40 px wide, so width 40 shows the broadcast reached the new engine;
        // the old engine is then checked for the same.
        waitFor(() -> shown(next).getWidth() == 40);
        assertNotSame(fromBroadcast, shown(engine));
        // assertSame on int 40 compares autoboxed Integers, which passes because Integer caches
        // values from -128 to 127.
        assertSame(40, shown(engine).getWidth());
    }
}
