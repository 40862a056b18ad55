/*
 * Checks the agreement screen end to end. Agreeing needs the box ticked, and then stores consent
 * and opens the main screen. Disagreeing exits the process. The three links in the text open their
 * policy pages, and each policy page shows its text and closes through its own back control.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.dstapp.ui.AgreementCheckActivity;
import com.example.dstapp.ui.MinorPolicyActivity;
import com.example.dstapp.ui.PrivacyPolicyActivity;
import com.example.dstapp.ui.UserAgreementActivity;
import com.example.dstapp.util.AgreementPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Agreement consent and the three policy pages. */
public class AgreementTest extends AppTest {

    /**
     * JUnit makes a new test object for each test, so every test gets its own screen, already
     * taken through setup to resumed.
     */
    private final UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();

    @Test
    public void agreeNeedsTheBoxThenStoresTheFlagAndOpensMain() {
        // Tapping agree with the box unticked must only warn: no stored consent, and the screen
        // stays open.
        screen.findViewById(R.id.btnAgree).performClick();
        assertEquals("请先勾选同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        assertFalse(AgreementPrefs.hasAgreed(screen));
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.cbAgreement)).setChecked(true);
        screen.findViewById(R.id.btnAgree).performClick();
        assertTrue(AgreementPrefs.hasAgreed(RuntimeEnvironment.getApplication()));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theThreeLinksOpenTheirPages() {
        TextView text = screen.findViewById(R.id.tv_agreement_text);
        // The three spans are matched to the pages in the order getSpans returns them.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        Class<?>[] pages = {AgreementCheckActivity.class, PrivacyPolicyActivity.class, MinorPolicyActivity.class};
        assertEquals(3, links.length);
        for (int i = 0; i < 3; i++) {
            links[i].onClick(text);
            // Each link starts exactly one activity, and getNextStartedActivity removes it from
            // the queue before the next link is clicked.
            assertEquals(pages[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void disagreeClosesTheApp() {
        SecurityManager before = System.getSecurityManager();
        // A security manager that throws on exit turns System.exit into an exception, so the test
        // JVM keeps running; the empty checkPermission allows everything else, including putting
        // the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            screen.findViewById(R.id.btnDisagree).performClick();
            // Reached only if the click returned without trying to exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exit) {
            // The exit must use status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored even when the assertion fails, so later tests run without the throwing
            // manager.
            System.setSecurityManager(before);
        }
        assertTrue(screen.isFinishing());
        assertFalse(AgreementPrefs.hasAgreed(screen));
    }

    @Test
    public void policyPagesShowTheirTextAndClose() {
        Activity agreement = Robolectric.buildActivity(AgreementCheckActivity.class).setup().get();
        String terms = ((TextView) agreement.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(terms.contains("倒数猫"));
        for (String clause : new String[]{"2.1 ", "2.2 ", "2.3 ", "2.4 ", "3.1 ", "3.2 "}) {
            // Each clause number must appear exactly once, since indexOf and lastIndexOf agree
            // only for a single occurrence.
            assertTrue(clause, terms.contains(clause) && terms.indexOf(clause) == terms.lastIndexOf(clause));
        }
        // System back must close the terms page.
        agreement.onBackPressed();
        assertTrue(agreement.isFinishing());

        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.tv_content)).getText().toString().startsWith("隐私政策"));
        assertEquals("隐私政策", privacy.getSupportActionBar().getTitle());
        // The privacy page closes through the action bar's up navigation.
        privacy.onSupportNavigateUp();
        assertTrue(privacy.isFinishing());

        Activity minor = Robolectric.buildActivity(MinorPolicyActivity.class).setup().get();
        assertTrue(((TextView) minor.findViewById(R.id.tv_minor_content)).getText().toString().contains("未成年人"));
        // The minor policy page closes through its own back button.
        minor.findViewById(R.id.btn_back).performClick();
        assertTrue(minor.isFinishing());
    }
}
