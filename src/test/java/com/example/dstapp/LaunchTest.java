/*
 * Builds SplashActivity, advances the main looper so its delayed routing step runs, then checks
 * which activity it started and that it finished. The only input is the agreement flag in
 * AgreementPrefs, which is unset on a fresh install.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.dstapp.ui.SplashActivity;
import com.example.dstapp.ui.UserAgreementActivity;
import com.example.dstapp.util.AgreementPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher's splash routes by the agreement flag after 800 ms and finishes. */
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallOpensTheAgreementAfterTheSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the clock by exactly 800 ms is enough for the delayed step to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void agreedLaunchOpensMain() {
        // The flag is set before the splash is built, so the routing step reads the agreed value.
        AgreementPrefs.setAgreed(RuntimeEnvironment.getApplication(), true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
