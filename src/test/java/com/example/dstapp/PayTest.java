/*
 * Walks PayFragment through its confirmation checks, a cancelled payment, a paid guest order with
 * the phone bind dialog that follows, and the plan cards shown at each server level. The test sets
 * the static ShadowPayTask.pays flag when an order should go through; without it, confirming ends
 * in the cancelled toast. Results arrive asynchronously, so outcomes are awaited with waitFor
 * before they are checked. Level changes are read through VipManager and the role stored in
 * app_prefs.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying VIP through PayFragment, Alipay and the stub server. */
public class PayTest extends AppTest {

    /**
     * Fails at once unless the activity placed a PayFragment in pay_container.
     */
    private static AppCompatActivity open(Class<? extends AppCompatActivity> type) {
        AppCompatActivity pay = Robolectric.buildActivity(type).setup().get();
        assertTrue(pay.getSupportFragmentManager().findFragmentById(R.id.pay_container) instanceof PayFragment);
        return pay;
    }

    private static void confirm(AppCompatActivity pay) {
        pay.findViewById(R.id.btn_confirm_pay).performClick();
    }

    @Test
    public void confirmNeedsMethodAndAgreementAndAnUnpaidOrderRaisesNothing() {
        // Both PayActivity classes, the one in the ui package and the one in this package, must
        // host the fragment.
        open(com.example.dstapp.ui.PayActivity.class);
        AppCompatActivity pay = open(PayActivity.class);
        // Confirm checks its inputs in order: first a payment method, then the agreement box.
        confirm(pay);
        assertEquals("请先选择支付方式", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.layout_alipay).performClick();
        confirm(pay);
        assertEquals("请先勾选并同意协议", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.cb_agree).performClick();
        confirm(pay);
        // The button is disabled while the order runs and enabled again once it ends as cancelled.
        // The level stays at 2 and no jwt_token is saved.
        assertFalse(pay.findViewById(R.id.btn_confirm_pay).isEnabled());
        waitFor(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pay.findViewById(R.id.btn_confirm_pay).isEnabled());
        assertEquals(2, VipManager.getVipLevel(pay));
        assertEquals("", pay.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("jwt_token", ""));

        // The protocol link opens ProtocolActivity, whose text lists all three prices and whose
        // back view finishes it.
        pay.findViewById(R.id.tv_protocol_link).performClick();
        assertEquals(ProtocolActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        String agreement = ((TextView) protocol.findViewById(R.id.tv_protocol_content)).getText().toString();
        assertTrue(agreement.contains("¥28") && agreement.contains("¥98") && agreement.contains("¥298"));
        protocol.findViewById(R.id.tv_back).performClick();
        assertTrue(protocol.isFinishing());
    }

    /** A guest pays the default year plan; the bind dialog that follows. */
    private static AlertDialog guestPays() {
        // The flag is set before opening, so the payment goes through and the bind dialog appears.
        ShadowPayTask.pays = true;
        AppCompatActivity pay = open(PayActivity.class);
        pay.findViewById(R.id.layout_alipay).performClick();
        pay.findViewById(R.id.cb_agree).performClick();
        confirm(pay);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void bind(AlertDialog dialog, String phone, String birthday) {
        // The dialog's form holds the phone field in child 1 and the birthday field in child 2.
        // The positive button submits, and idle runs its handling.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText(phone);
        ((EditText) form.getChildAt(2)).setText(birthday);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaidGuestOrderRaisesTheLevelAndBindsThePhone() {
        AlertDialog dialog = guestPays();
        // A paid guest order sets the level to 4 and also stores role 4 in app_prefs.
        assertEquals(4, VipManager.getVipLevel(RuntimeEnvironment.getApplication()));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(4, app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("role", 0));

        bind(dialog, "13800001111", "1990-01-01");
        waitFor(() -> "绑定成功，VIP已生效".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadPhoneIsNotSentToBind() {
        bind(guestPays(), "12345", "1990-01-01");
        // The phone number is checked on the device: "12345" shows the format error right away,
        // with no wait.
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlansShownFollowTheServersLevel() {
        smsLogin();
        buy(2);
        AppCompatActivity pay = open(PayActivity.class);
        // Which plans are hidden depends on the level the server reports, so the test waits. At
        // this level cards 2 and 3 are gone and card 1 remains.
        waitFor(() -> pay.findViewById(R.id.card_pay_2).getVisibility() == View.GONE);
        assertEquals(View.GONE, pay.findViewById(R.id.card_pay_3).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.card_pay_1).getVisibility());

        // At level 5 the confirm button hides, and a toast says the member can use everything
        // directly.
        buy(1);
        assertEquals(5, VipManager.getVipLevel(pay));
        AppCompatActivity top = open(PayActivity.class);
        waitFor(() -> top.findViewById(R.id.btn_confirm_pay).getVisibility() == View.GONE);
        assertEquals("您是至尊会员，可直接使用", ShadowToast.getTextOfLatestToast());
    }
}
