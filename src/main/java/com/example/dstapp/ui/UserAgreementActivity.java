/*
 * Makes the user accept the agreements before entering the app. A user who has already agreed goes
 * straight to MainActivity; otherwise the screen shows a checkbox, agree and disagree buttons, and
 * a sentence whose three bracketed titles open the matching policy screens. Agreeing with the box
 * ticked stores the flag in AgreementPrefs, which SplashActivity also reads.
 */
package com.example.dstapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.dstapp.MainActivity;
import com.example.dstapp.util.AgreementPrefs;

public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView; the return keeps the rest of onCreate from running on a
        // finishing activity.
        if (AgreementPrefs.hasAgreed(this)) {
            goToMain();
            finish();
            return;
        }

        setContentView(com.example.dstapp.R.layout.activity_user_agreement);

        CheckBox cbAgreement = findViewById(com.example.dstapp.R.id.cbAgreement);
        Button btnAgree = findViewById(com.example.dstapp.R.id.btnAgree);
        Button btnDisagree = findViewById(com.example.dstapp.R.id.btnDisagree);
        TextView tvAgreementText = findViewById(com.example.dstapp.R.id.tv_agreement_text);

        // 设置可点击链接
        SpannableString spannableString = new SpannableString("我已阅读并同意《用户协议》和《隐私政策》、《未成年人信息保护规则》");

        // 用户协议 - 蓝色可点击
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens on top; this screen stays underneath, so Back returns to the checkbox.
                startActivity(new Intent(UserAgreementActivity.this, AgreementCheckActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // No underline, blue text; the other two spans repeat this.
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#2196F3"));
            }
        };

        // 隐私政策 - 蓝色可点击
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(UserAgreementActivity.this, PrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#2196F3"));
            }
        };

        // 未成年人信息保护规则 - 蓝色可点击
        ClickableSpan minorSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(UserAgreementActivity.this, MinorPolicyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#2196F3"));
            }
        };

        // 设置链接
        spannableString.setSpan(userAgreementSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 《用户协议》
        // Offsets are char indices with the end exclusive: 《 at 14 and 》 at 19 give 14 to 20, and
        // 33 is the sentence's length; rewording the sentence means recounting all three ranges.
        spannableString.setSpan(privacySpan, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        // 《隐私政策》
        spannableString.setSpan(minorSpan, 21, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);          // 《未成年人信息保护规则》

        tvAgreementText.setText(spannableString);
        // Needed for the ClickableSpans to receive taps.
        tvAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the background drawn over a link while it is pressed.
        tvAgreementText.setHighlightColor(Color.TRANSPARENT);

        // 同意按钮
        btnAgree.setOnClickListener(v -> {
            // With the box unticked, the tap only shows a toast and stores nothing.
            if (!cbAgreement.isChecked()) {
                Toast.makeText(this, "请先勾选同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }
            AgreementPrefs.setAgreed(this, true);
            goToMain();
            finish();
        });

        // 不同意按钮
        btnDisagree.setOnClickListener(v -> {
            // Closes every activity of this task, then ends the process, so nothing remains open
            // behind this screen.
            finishAffinity();
            System.exit(0);
        });
    }

    /**
     * Finishes this screen too, so Back from MainActivity does not return here.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
