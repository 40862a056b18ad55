/*
 * Runs RegisterActivity's SMS login against the stub server. A good phone and the issued code
 * finish the screen, start MainActivity, and store token, role and level in app_prefs. A short
 * phone, a missing code or a wrong code keep the screen open and store no token. The buttons are
 * disabled while requests run and re-enabled afterwards.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** SMS login against the stub server. */
public class RegisterActivityTest extends AppTest {

    /**
     * Field initializers build a fresh activity for each test method and look up its two buttons
     * once.
     */
    private final RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    private final Button send = screen.findViewById(R.id.btn_send_code);
    private final Button login = screen.findViewById(R.id.btn_register);

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theSentCodeLogsInAndStoresTokenRoleAndLevel() {
        String phone = newPhone();
        type(R.id.et_phone, phone);
        send.performClick();
        // Send is disabled at once on click, before the server answers.
        assertFalse(send.isEnabled());
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Once the sent toast appears, the send label is a countdown of digits followed by s.
        assertTrue(send.getText().toString().matches("\\d+s"));

        type(R.id.et_code, smsCode(phone));
        login.performClick();
        waitFor(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = screen.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The stored token here is 32 characters, with role 2 and VIP level 2.
        assertEquals(32, prefs.getString("jwt_token", "").length());
        assertEquals(2, prefs.getInt("role", 0));
        assertEquals(2, prefs.getInt("vip_level", 0));
    }

    @Test
    public void badInputIsRefusedAndAWrongCodeShowsTheServersMessage() {
        // A seven-digit number is refused locally, and send stays enabled because no request
        // starts.
        type(R.id.et_phone, "1380000");
        send.performClick();
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        String phone = newPhone();
        type(R.id.et_phone, phone);
        // Login is refused before any request when the code field is empty.
        login.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        send.performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Picks whichever of 000000 and 111111 differs from the issued code, so the code is sure
        // to be wrong.
        type(R.id.et_code, smsCode(phone).equals("000000") ? "111111" : "000000");
        login.performClick();
        // Login is disabled while the request runs. Its re-enabling marks the failure reply, after
        // which the server's message is toasted.
        assertFalse(login.isEnabled());
        waitFor(login::isEnabled);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // A failed login leaves the token empty and the screen open.
        assertEquals("", screen.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("jwt_token", ""));
    }
}
