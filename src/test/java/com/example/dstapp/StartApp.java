/*
 * Launches the app the way the launcher would, then follows it. Each activity is built and set up
 * under Robolectric, the services it started are run, and the next activity it started takes its
 * place until none is started. The last activity's visible texts are printed and its decor view is
 * drawn to a PNG; NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.example.dstapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The README's start command: Robolectric as the app's host, the stub server as its backend. It
 * launches the manifest's LAUNCHER activity, follows the screens it opens, starts the services
 * they ask for, then prints the screen showing and saves it as target/start-screen.png.
 * Not part of the test run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Only the first resolved LAUNCHER activity is launched; if none resolves, get(0) throws.
        Intent intent = launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity showing = null;
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            showing = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Advancing the main looper one second runs messages posted with delays up to that
            // long, so any starts they trigger are queued before the checks below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // getNextStartedService removes each intent it returns, so each queued service is
            // created and started once, with no flags and start id 1.
            for (Intent s = shadowOf(showing).getNextStartedService(); s != null; s = shadowOf(showing).getNextStartedService()) {
                System.out.println("Starting service " + s.getComponent().getClassName());
                Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), s).create().startCommand(0, 1);
            }
            // A null result ends the loop, leaving showing as the last activity built.
            intent = shadowOf(showing).getNextStartedActivity();
        }
        System.out.println("Showing: " + showing.getClass().getName());
        printTexts(showing.getWindow().getDecorView());

        View root = showing.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }

    /**
     * Depth-first walk that prints each non-empty TextView; a view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
