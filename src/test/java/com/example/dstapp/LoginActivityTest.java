/*
 * Covers LoginActivity. It shows a masked phone number read from TelephonyManager, or a fixed
 * masked number when the permission is refused. A normal or VIP toggle rewrites the main button
 * label, and three agreement links in the consent text each open a dialog. An other-login sheet
 * has one working entry that leads to RegisterActivity, while every other option only shows a
 * toast pointing to code login.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen. */
public class LoginActivityTest extends AppTest {

    /**
     * Finds a TextView by id in either a Dialog or a LoginActivity; any other holder fails the
     * cast.
     */
    private static String text(Object holder, int id) {
        TextView v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((LoginActivity) holder).findViewById(id);
        return v.getText().toString();
    }

    @Test
    public void grantedPhonePermissionShowsTheMaskedNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+86 138-1234-5678");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("+86 138******78", text(login, R.id.tvPhoneNumber));
        assertEquals("华为账号绑定号码", text(login, R.id.tvPhoneHint));
    }

    @Test
    public void theScreensControlsAnswer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Delivering a denied result directly makes the screen show a fixed masked number instead
        // of reading the line.
        login.onRequestPermissionsResult(0x1001, new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("+86 166******32", text(login, R.id.tvPhoneNumber));

        assertEquals("华为账号一键登录", text(login, R.id.btnHuaweiLogin));
        // Choosing VIP adds a prefix to the button label and marks the VIP tab as selected;
        // choosing normal restores the plain label.
        login.findViewById(R.id.tvUserTypeVip).performClick();
        assertEquals("VIP用户 · 华为账号一键登录", text(login, R.id.btnHuaweiLogin));
        assertTrue(login.findViewById(R.id.tvUserTypeVip).isSelected());
        login.findViewById(R.id.tvUserTypeNormal).performClick();
        assertEquals("华为账号一键登录", text(login, R.id.btnHuaweiLogin));

        login.findViewById(R.id.btnHuaweiLogin).performClick();
        assertEquals("华为账号登录暂未开放，请先使用验证码登录", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btnWxLogin).performClick();
        assertEquals("微信登录暂未开放，请先使用验证码登录", ShadowToast.getTextOfLatestToast());

        TextView agreement = login.findViewById(R.id.tvAgreement);
        // The consent text carries three clickable spans in order: user agreement, privacy and
        // minor rules. Each opens a dialog with more than 20 characters of text and an agree
        // button that closes it.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        int[] contents = {R.id.tv_user_agreement_content, R.id.tv_privacy_content, R.id.tv_minor_rule_content};
        int[] closes = {R.id.btn_agree_user, R.id.btn_agree_privacy, R.id.btn_agree_minor_rule};
        for (int i = 0; i < 3; i++) {
            links[i].onClick(agreement);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(text(dialog, contents[i]).length() > 20);
            dialog.findViewById(closes[i]).performClick();
            assertTrue(!dialog.isShowing());
        }

        String[][] providers = {{"itemQqLogin", "QQ 登录暂未开放，请先使用验证码登录"},
                {"itemXiaomiLogin", "小米账号登录暂未开放，请先使用验证码登录"},
                {"itemOppoLogin", "OPPO 账号登录暂未开放，请先使用验证码登录"}};
        int[] items = {R.id.itemQqLogin, R.id.itemXiaomiLogin, R.id.itemOppoLogin};
        for (int i = 0; i < 3; i++) {
            // The sheet is opened again before each pick, so every option is tapped on a fresh
            // sheet.
            login.findViewById(R.id.tvOtherLogin).performClick();
            ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
            assertEquals(providers[i][1], ShadowToast.getTextOfLatestToast());
        }
        login.findViewById(R.id.tvOtherLogin).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The SMS entry dismisses the sheet and starts RegisterActivity.
        sheet.findViewById(R.id.itemSmsLogin).performClick();
        assertTrue(!sheet.isShowing());
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
