/*
 * Drives MainActivity under Robolectric to check four things: a tap on the pet starts a running
 * frame animation and speaks a line from the dialogue array, auto-play moves through several
 * actions over simulated time, a first walk keeps the pet inside the screen width, and outfit
 * cells either open the pay screen or switch the pet and persist the outfit prefix. Each test
 * builds a fresh home screen through home(). Animation names are read back from the resource id
 * that the pet's drawable was created from.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.example.dstapp.util.AgreementPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The pet's actions, speech, auto-play and outfits. */
public class PetTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The agreement flag is written before setup, so MainActivity starts with it already set.
     * Idling the main looper afterwards runs work posted during start-up before any assertion
     * reads the pet.
     */
    private MainActivity home() {
        AgreementPrefs.setAgreed(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Maps the pet's drawable back to its resource entry name. For example, a drawable built from
     * a resource named cat_b_walk yields "cat_b_walk", which the tests match by prefix or
     * substring.
     */
    private static String shownAnimation(MainActivity main) {
        ImageView pet = main.findViewById(R.id.iv_pet);
        return main.getResources().getResourceEntryName(shadowOf(pet.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each call clicks the switcher again and takes the grid from the most recently shown dialog.
     */
    private static GridLayout outfits(MainActivity main) {
        main.findViewById(R.id.tv_outfit_switcher).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        return picker.findViewById(R.id.grid_outfits);
    }

    @Test
    public void aTapPlaysAnActionAndSpeaksAndAutoPlayCycles() {
        MainActivity main = home();
        ImageView pet = main.findViewById(R.id.iv_pet);
        main.findViewById(R.id.iv_pet).performClick();
        assertTrue(pet.getDrawable() instanceof AnimationDrawable);
        // The tap must leave the animation running, not just assigned.
        assertTrue(((AnimationDrawable) pet.getDrawable()).isRunning());
        assertTrue(shownAnimation(main).startsWith("cat_"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The spoken text must be one of the pet_dialogues entries, whichever one was picked.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.pet_dialogues))
                .contains(shadowOf(tts).getLastSpokenText()));

        // There are nine steps of 100000 / 9 + 1 = 11112 ms each, so 9 × 11112 = 100008 ms, just
        // past 100 seconds. The set keeps only distinct animation names, and at least five must
        // show up.
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 9; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100_000 / 9 + 1));
            played.add(shownAnimation(main));
        }
        assertTrue("auto-play went through the actions: " + played, played.size() >= 5);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aFirstAutoWalkKeepsThePetOnScreen() {
        MainActivity main = home();
        // Auto-play shuffles its actions: homes are opened until the first one is a walk.
        for (int tries = 0; !shownAnimation(main).contains("walk"); tries++) {
            // The bound of 100 tries stops the loop from running forever if a walk never comes
            // first.
            assertTrue("no first walk in 100 homes", tries < 100);
            main = home();
        }
        // Ten simulated seconds let the walk move the pet before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ImageView pet = main.findViewById(R.id.iv_pet);
        int[] at = new int[2];
        pet.getLocationInWindow(at);
        // The window x and the view's width must stay within widthPixels. Under w360dp at xhdpi
        // (density 2) that limit is 360 × 2 = 720 px.
        assertTrue("pet at x=" + at[0], at[0] >= 0 && at[0] + pet.getWidth() <= main.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void paidOutfitsOpenThePayScreenBelowVip5() {
        MainActivity main = home();
        GridLayout grid = outfits(main);
        // The picker has four cells. The paid cell at index 1 has one child more than the free
        // cell at index 0.
        assertEquals(4, grid.getChildCount());
        assertEquals(1, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) grid.getChildAt(1)).getChildCount());
        grid.getChildAt(1).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The negative lookahead accepts names starting with cat_ but not cat_a_, cat_b_ or
        // cat_c_. So after the paid click the default outfit is still shown.
        assertTrue(shownAnimation(main).matches("cat_(?![abc]_).*"));

        // The picker is reopened because the earlier dialog gave way to the pay screen. Picking
        // the free cell stores the plain prefix "cat".
        outfits(main).getChildAt(0).performClick();
        assertEquals("cat", app.getSharedPreferences("cat_prefs", Context.MODE_PRIVATE).getString("outfit_prefix", ""));
    }

    @Test
    public void atVip5AnOutfitSwitchesAndStays() {
        // Login and purchase run before home(), so the activity starts with the raised level. At
        // that level the index-2 cell has a single child.
        smsLogin();
        buy(1);
        MainActivity main = home();
        GridLayout grid = outfits(main);
        assertEquals(1, ((ViewGroup) grid.getChildAt(2)).getChildCount());
        grid.getChildAt(2).performClick();
        assertTrue(shownAnimation(main).startsWith("cat_b_"));
        assertEquals("cat_b", app.getSharedPreferences("cat_prefs", Context.MODE_PRIVATE).getString("outfit_prefix", ""));

        // A brand-new home screen reads the stored prefix back, so the outfit survives the
        // activity being rebuilt.
        assertTrue(shownAnimation(home()).startsWith("cat_b_"));
    }
}
