/*
 * Hosts ProfileFragment in a bare FragmentActivity. Logged out, it checks the login prompt, the
 * first badge, and the login, pay and privacy entries. After an SMS login, it checks the welcome
 * name and the level badges that the server supplies. Server-backed values arrive asynchronously,
 * so they are polled with waitFor instead of read once.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The profile tab, logged out and after an SMS login. */
public class ProfileTest extends AppTest {

    /**
     * commitNow attaches the fragment synchronously, so its views can be found as soon as the host
     * is returned.
     */
    private FragmentActivity showProfile() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commitNow();
        return host;
    }

    private static int badge(FragmentActivity host) {
        ImageView badge = host.findViewById(R.id.iv_level_badge);
        // This returns 0 when no drawable is set, which never equals a drawable resource id, so an
        // empty badge fails the comparisons.
        return badge.getDrawable() == null ? 0 : shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loggedOutShowsTheLoginPromptAndItsEntries() {
        FragmentActivity host = showProfile();
        TextView name = host.findViewById(R.id.tv_username);
        assertEquals("点我登录/注册", name.getText().toString());
        // Logged out, the badge is leve1.
        assertEquals(R.drawable.leve1, badge(host));

        name.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.card_vip_pay).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.tv_privacy).performClick();
        // The privacy entry opens a browser with ACTION_VIEW on the site's privacy page.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app-site.example/privacy.html", browser.getDataString());
    }

    @Test
    public void loggedInShowsTheServersNameAndLevel() {
        String phone = smsLogin();
        FragmentActivity host = showProfile();
        TextView name = host.findViewById(R.id.tv_username);
        // The name comes from the server later, so the test waits for the welcome prefix before
        // comparing the full text, which ends with the phone number.
        waitFor(() -> name.getText().toString().startsWith("欢迎"));
        assertEquals("欢迎, " + phone, name.getText().toString());
        assertEquals(R.drawable.leve2, badge(host));

        buy(2);
        // A second fragment is built after buying so it loads the new level. Its badge is polled
        // until it becomes leve3.
        FragmentActivity again = showProfile();
        waitFor(() -> badge(again) == R.drawable.leve3);
    }
}
