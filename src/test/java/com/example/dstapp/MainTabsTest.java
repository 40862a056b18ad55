/*
 * Once the agreement is recorded, MainActivity starts ResourceDownloadService and opens on
 * HomeFragment. Each bottom navigation tab swaps in its own fragment and sets the unselected icon
 * tint. Without the agreement, MainActivity routes to UserAgreementActivity and finishes.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.example.dstapp.ui.UserAgreementActivity;
import com.example.dstapp.util.AgreementPrefs;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The five tabs and the agreement check of MainActivity. */
public class MainTabsTest extends AppTest {

    @Test
    public void eachTabShowsItsFragment() {
        AgreementPrefs.setAgreed(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(ResourceDownloadService.class.getName(), service.getComponent().getClassName());
        assertTrue(shown(main) instanceof HomeFragment);

        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Home comes last, so the loop also checks that the tint switches back after leaving the
        // other tabs.
        int[] tabs = {R.id.nav_record, R.id.nav_card, R.id.nav_screen, R.id.nav_profile, R.id.nav_home};
        Class<?>[] fragments = {RecordFragment.class, CardFragment.class, ScreenFragment.class,
                ProfileFragment.class, HomeFragment.class};
        // Record and home share one unselected tint; card, screen and profile share the other.
        int[] unselectedTint = {0xFF757575, 0xFF7E57C2, 0xFF7E57C2, 0xFF7E57C2, 0xFF757575};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // Idling runs the fragment transaction before the shown fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], shown(main).getClass());
            assertEquals("light tint on home and record, dark on the others",
                    unselectedTint[i], nav.getItemIconTintList().getDefaultColor());
        }
    }

    @Test
    public void unagreedMainGoesToTheAgreement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * The fragment in nav_host_fragment is the one the current tab displays.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }
}
