/*
 * Builds a login screen: the user picks normal or VIP mode, sees a masked phone number read from
 * the SIM when the phone permission allows it, and can open three agreement dialogs from clickable
 * spans in one sentence. Each third-party sign-in entry shows a "not yet available" toast, and the
 * SMS entry opens a registration screen found by class name. onCreate wires things in a fixed
 * order so that views are bound before any listener or text setter touches them. loginToServer
 * posts a username and code as JSON with OkHttp, takes a token from the top level or a nested data
 * object, and stores it in SharedPreferences together with the user id and a role level. It then
 * starts the main screen and finishes. isVipMode is the one mutable field shared by the mode
 * toggle and the stored login record.
 */
package com.example.dstapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.dstapp.util.InviteUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 登录界面
 *
 * 功能：
 * 1. 普通用户 / VIP用户 切换
 * 2. 自动检测手机号码并脱敏显示
 * 3. 华为账号一键登录（按钮文案随用户类型切换）
 * 4. 微信 / 其他登录（二级弹窗：短信·QQ·小米·OPPO）
 * 5. 服务协议链接
 *
 * 登录接口：POST api/user/login
 *   Body: { "username": "手机号", "code": "验证码" }
 *
 * 权限: READ_PHONE_STATE / READ_PHONE_NUMBERS
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for every Log call here: the network error, the response length and the summary of the
     * saved record.
     */
    private static final String TAG = "TOKEN";

    // ====== 服务器地址 ======
    private static final String BASE_URL   = "https://api.server.example";
    /**
     * Joined to BASE_URL with a "/" in loginToServer, so neither constant should carry that
     * separator, or the URL would contain "//".
     */
    private static final String LOGIN_PATH = "api/user/login";

    /**
     * Matched in onRequestPermissionsResult; a result with any other request code only reaches
     * super.
     */
    private static final int REQ_PHONE_NUMBER = 0x1001;

    // 视图
    private ImageView ivLogo;
    /**
     * All view fields stay null until bindViews runs in onCreate, and every setup method
     * dereferences them.
     */
    private TextView tvUserTypeNormal, tvUserTypeVip;
    private TextView tvPhoneNumber, tvPhoneHint;
    private TextView btnHuaweiLogin, btnWxLogin;
    private TextView tvOtherLogin;
    private TextView tvAgreement;

    // 当前选中的用户类型
    private boolean isVipMode = false;

    // =========================================================
    // 生命周期
    // =========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_login);
        // bindViews must come before the setup calls, because each of them uses the fields it
        // fills; moving it later would throw NullPointerException.
        bindViews();
        setupUserTypeSwitch();
        setupAgreement();
        setupClickListeners();
        // May open the system permission dialog, in which case the phone text is filled later,
        // from onRequestPermissionsResult, not during onCreate.
        autoDetectPhoneNumber();
    }

    // =========================================================
    // 状态栏 / 系统栏
    // =========================================================

    @SuppressLint("ObsoleteSdkInt")
    private void setupStatusBar() {
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds
        // itself, which this flag enables.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // The light-status-bar flag switches the status bar icons to dark so they stay visible on
        // the white bar; setSystemUiVisibility replaces the whole flag set rather than adding to
        // it.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // =========================================================
    // 视图绑定
    // =========================================================

    private void bindViews() {
        // Ids come from activity_login; findViewById returns null for any id the layout lacks.
        ivLogo              = findViewById(R.id.ivLogo);
        tvUserTypeNormal    = findViewById(R.id.tvUserTypeNormal);
        tvUserTypeVip       = findViewById(R.id.tvUserTypeVip);
        tvPhoneNumber       = findViewById(R.id.tvPhoneNumber);
        tvPhoneHint         = findViewById(R.id.tvPhoneHint);
        btnHuaweiLogin      = findViewById(R.id.btnHuaweiLogin);
        btnWxLogin          = findViewById(R.id.btnWxLogin);
        tvOtherLogin        = findViewById(R.id.tvOtherLogin);
        tvAgreement         = findViewById(R.id.tvAgreement);
    }

    // =========================================================
    // 用户类型切换
    // =========================================================

    private void setupUserTypeSwitch() {
        // Both tabs go through applyUserType, so the selected states, the button text and
        // isVipMode always change together.
        tvUserTypeNormal.setOnClickListener(v -> applyUserType(false));
        tvUserTypeVip.setOnClickListener(v -> applyUserType(true));
        // Forces normal mode at start so the tab highlight and button text match the initial false
        // value of isVipMode.
        applyUserType(false);
    }

    private void applyUserType(boolean vip) {
        // saveToken later writes this flag as is_vip, so the tab selected at the moment the login
        // finishes decides the stored value.
        isVipMode = vip;

        // Exactly one tab is selected at a time; selector drawables in the layout can use this
        // state to mark the active tab.
        tvUserTypeNormal.setSelected(!vip);
        tvUserTypeVip.setSelected(vip);

        // 华为按钮文案随模式切换
        btnHuaweiLogin.setText(vip ? "VIP用户 · 华为账号一键登录" : "华为账号一键登录");
    }

    // =========================================================
    // 自动检测手机号（只展示脱敏号）
    // =========================================================

    private void autoDetectPhoneNumber() {
        // On API 26 (O) and above the narrower READ_PHONE_NUMBERS permission exists and is
        // requested; older systems fall back to READ_PHONE_STATE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Manifest.permission.READ_PHONE_NUMBERS
                : Manifest.permission.READ_PHONE_STATE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult under
            // REQ_PHONE_NUMBER, which then reads the number or shows the fixed text.
            requestPermissions(new String[]{permission}, REQ_PHONE_NUMBER);
        } else {
            readPhoneNumber();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PHONE_NUMBER) {
            // An empty grantResults array (the request was cancelled) counts as a denial, the same
            // as a refused first entry, and both show the fixed masked text.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readPhoneNumber();
            } else {
                applyFallbackPhone();
            }
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void readPhoneNumber() {
        // Stays null when neither source yields a number, and the final check then falls back.
        String raw = null;
        try {
            // Either permission is accepted, because autoDetectPhoneNumber asks for only one of
            // them depending on the SDK level.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED) {

                SubscriptionManager sm = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (sm != null) {
                    // The first active subscription with a non-empty number wins; for example,
                    // with two SIMs where the first reports "" and the second reports a number,
                    // the second one is used.
                    List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
                    if (subs != null) {
                        for (SubscriptionInfo si : subs) {
                            String n = si.getNumber();
                            if (!TextUtils.isEmpty(n)) { raw = n; break; }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // SIM 卡信息拿不到号码时，再尝试 TelephonyManager
        if (TextUtils.isEmpty(raw)) {
            // Second source, tried only when no subscription gave a number; any exception here is
            // swallowed and leaves raw empty.
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                                == PackageManager.PERMISSION_GRANTED;
                // getLine1Number can return null or an empty string; the TextUtils.isEmpty check
                // below covers both.
                if (tm != null && hasPermission) raw = tm.getLine1Number();
            } catch (Exception ignored) {}
        }

        // Every path ends in exactly one branch here, so tvPhoneNumber always receives some text.
        if (TextUtils.isEmpty(raw)) applyFallbackPhone();
        else {
            tvPhoneNumber.setText(formatPhone(raw));
            tvPhoneHint.setText("华为账号绑定号码");  // 固定文案
        }
    }

    /**
     * Used both when the permission is refused and when no number can be read, so the hint text is
     * identical in every case.
     */
    private void applyFallbackPhone() {
        tvPhoneNumber.setText("+86 166******32");
        tvPhoneHint.setText("华为账号绑定号码");  // 固定文案
    }

    private String formatPhone(String raw) {
        // Strips everything except digits, then drops a leading 86 only when more than 11 digits
        // remain, so an 11-digit number that itself begins with 86 is kept whole.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.startsWith("86") && digits.length() > 11) digits = digits.substring(2);
        // Example: "+86 138-1234-5678" gives digits "8613812345678" (13 digits), then
        // "13812345678", then "+86 138******78". Numbers of any other length are shown unmasked
        // after "+86 ".
        if (digits.length() == 11) return "+86 " + digits.substring(0, 3) + "******" + digits.substring(9);
        return "+86 " + digits;
    }

    // =========================================================
    // 服务协议
    // =========================================================

    private void setupAgreement() {
        // Each link must appear verbatim in agreeText; if indexOf finds no match, the loop skips
        // that link and no span is added.
        String[] links = {"《用户协议》", "《隐私政策》", "《未成年人个人信息保护规则》"};

        String agreeText = "我已阅读并同意《用户协议》《隐私政策》《未成年人个人信息保护规则》";

        SpannableString ss = new SpannableString(agreeText);

        for (String link : links) {
            // indexOf returns only the first occurrence, so each link text gets at most one
            // clickable span.
            int start = agreeText.indexOf(link);
            if (start < 0) continue;
            int end = start + link.length();

            // The anonymous span captures this iteration's link string, so every span opens its
            // own agreement.
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openAgreement(link);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Link color comes from brand_orange, and the default underline is turned off.
                    ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.brand_orange));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvAgreement.setText(ss);
        // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod; without it
        // the links render but do nothing.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        // Removes the colored press highlight that LinkMovementMethod otherwise draws over a
        // tapped span.
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Dispatches by substring, checking the privacy title first; a name matching none of the three
     * titles only gets a toast with the name.
     */
    private void openAgreement(String name) {
        if (name.contains("隐私政策")) {
            showPrivacyPolicyDialog();
        } else if (name.contains("用户协议")) {
            showUserAgreementDialog();
        } else if (name.contains("未成年人")) {
            showMinorProtectionDialog();
        } else {
            Toast.makeText(this, "打开 " + name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 弹出隐私政策弹窗
     */
    private void showPrivacyPolicyDialog() {
        // 1. 加载自定义弹窗布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);

        // 2. 绑定视图
        TextView tvContent = dialogView.findViewById(R.id.tv_privacy_content);
        // The content and button ids must exist in dialog_privacy_policy, or these lookups return
        // null and the setText or listener call throws.
        Button btnAgree = dialogView.findViewById(R.id.btn_agree_privacy);

        // 3. 设置隐私政策全文
        tvContent.setText(
                "欢迎使用本应用！我们非常重视您的隐私和个人信息保护。\n\n" +
                        "在您使用本应用的过程中，我们可能会收集以下信息：\n" +
                        "更新日期：2026年10月23日\n" +
                        "生效日期：2026年10月23日\n"+
                        "本隐私政策向您说明：示例软件工作室（下称“我们”）如何收集、存储、使用、保护您在使用倒数猫DayStar（下称“本APP”）过程中的个人信息。\n" +
                        "使用本APP，即代表您阅读并同意本隐私政策。\n"+
                        "在您使用本应用的过程中，我们可能会收集以下信息：\n" +
                        "1.我们收集哪些信息\n" +
                        "1.1 账号相关信息\n" +
                        "注册登录时，您主动提供的手机号、账号昵称，用于账号登录、身份核验。\n" +
                        "1.2 您主动录入的内容\n" +
                        "您在APP内手动录入的倒计时文字、上传图片，仅用于在您设备/云端展示您的倒计时，不会未经许可对外分享。\n" +
                        "1.3 设备与日志信息\n" +
                        "为保障APP稳定运行，我们会收集设备型号、系统版本、APP版本、网络类型、崩溃日志。用于排查BUG、产品优化，仅做统计使用，不会用来定位识别特定自然人。\n" +
                        "1.4 支付信息\n" +
                        "您在APP内购买会员，支付由微信/支付宝渠道处理。我们不会收集您银行卡、支付密码信息，仅获取支付订单编号用于会员权益发放。\n" +
                        "1.5 第三方SDK说明\n" +
                        "本APP集成以下第三方SDK：\n" +
                        "①微信支付SDK：用于APP内付费，收集订单相关信息；\n" +
                        "②支付宝SDK：用于APP内付费，收集订单相关信息；\n" +
                        "③崩溃统计SDK：用于捕获APP崩溃日志，收集设备型号、系统版本，不收集身份信息。\n" +
                        "后续若新增第三方SDK，我们会及时更新本隐私政策。\n" +
                        "\n" +
                        "我们不会主动收集：通讯录、短信、位置、麦克风；相册权限：仅用户主动上传图片的时候才申请，拒绝相册权限仅无法上传图片，不影响APP基础倒计时功能正常使用。\n" +
                        "2.如何使用收集到的信息\n" +
                        "2.1 提供、维护本APP倒计时、小组件、投屏、会员等基础服务；\n" +
                        "2.2 产品优化、故障排查、安全风控；\n" +
                        "2.3 向您推送服务通知、会员到期提醒（仅在您允许推送前提下）；\n" +
                        "2.4 客服对接，处理您的咨询、退款、投诉。\n" +
                        "3.信息共享、转让、公开披露\n" +
                        "3.1 未经您的明确同意，我们不会向第三方出售、共享您的个人信息。\n" +
                        "3.2 仅在以下情况可以共享：法律法规要求、司法机关依法调取；委托服务商（服务器、支付服务商）协助提供服务，服务商必须遵守隐私保护义务。\n" +
                        "3.3 业务合并、收购等场景，如发生信息转移，会提前告知用户。\n" +
                        "4.信息存储与保护\n" +
                        "4.1 您的个人信息存储于国内服务器，不会跨境传输。\n" +
                        "4.2 我们采用行业通用加密技术保护数据，降低信息泄露风险；但互联网无法做到绝对安全。\n" +
                        "4.3 账号注销路径：倒数猫DayStar APP →【我的】→设置→账号注销。账号注销后，我们会按法律要求清理您的个人数据。\n" +
                        "5.您的权利\n" +
                        "5.1 查询/更正：您可以在APP内查看、修改个人资料。\n" +
                        "5.2 删除与注销：您可以申请注销账号。提交注销申请后，我们将在15个工作日内完成账号注销以及对应个人信息删除/匿名化处理（法律另有规定除外），注销后清除您的个人信息。\n" +
                        "5.3 撤回授权：您可以在手机系统设置关闭相册、通知等权限。关闭权限后部分功能可能无法使用。\n" +
                        "5.4 如您想查询、删除个人信息，可以通过客服联系方式联系我们。\n" +
                        "6.未成年人信息保护\n" +
                        "我们非常重视未成年人隐私。如果您是未满18周岁的未成年人，请在监护人陪同下使用本APP。如监护人发现未成年人未经许可提交个人信息，可以联系我们删除相关信息。\n" +
                        "7.政策更新\n" +
                        "我们可能更新本隐私政策，政策发生重大变更时，我们会在APP内显著位置公示，并预留不少于7日的公示期。公示期满后，您继续使用APP视为接受更新版本。\n" +
                        "8.联系我们\n" +
                        "如有隐私相关疑问，可联系：\n" +
                        "客服电话：13800000000\n" +
                        "客服邮箱：service@company.example\n" +
                        "示例软件工作室 Copyright © 2026 倒数猫DayStar 保留所有权利"
        );

                // 4. 创建并展示弹窗
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Back presses and outside touches do not close the dialog, so the agree button's dismiss
        // is the only way out.
        builder.setCancelable(false);  // 只能点按钮关闭
        AlertDialog dialog = builder.create();

        // 让背景透明
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background define the
            // dialog's visible shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // 5. 按钮事件
        btnAgree.setOnClickListener(v -> dialog.dismiss());

        // The button listener is attached before show() and closes over the same dialog instance
        // it dismisses.
        dialog.show();
    }

    // 用户协议弹窗
    private void showUserAgreementDialog() {
        // Same pattern as the privacy dialog: its own layout and ids, fixed text, not cancelable,
        // closed only by its button.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_user_agreement, null);
        TextView tvContent = dialogView.findViewById(R.id.tv_user_agreement_content);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree_user);

        tvContent.setText(
                "倒数猫DayStar 用户协议\n\n" +
                        "更新日期：2026年10月23日\n" +
                        "生效日期：2026年10月23日\n"+
                        "1.协议说明\n" +
                        "1.1 本《用户协议》（下称“本协议”）由您与示例软件工作室（以下简称“我们”）订立，用于规范您使用倒数猫DayStar（下称“本软件”）全部服务的权利与义务。\n" +
                        "1.2 在注册、登录、使用倒数猫DayStar前，请您完整阅读本协议全部内容。您注册账号、登录软件、使用任何功能，即代表您已充分理解并自愿接受本协议所有条款。若您不同意本协议任何条款，请不要注册和使用本软件。\n" +
                        "1.3 未成年人使用本软件，需要法定监护人阅读、同意本协议。未成年人请勿自行购买付费会员，如发生未经监护人许可的充值，监护人可联系客服申请核实处理。\n" +
                        "1.4 我们有权根据法律法规更新、产品迭代调整本协议。协议修改后，我们将在APP内显著位置进行公示；涉及用户重大权益变更的，将预留不少于7日的公示期。公示期满后继续使用软件，代表您接受更新后的协议。\n" +
                        "2.账号注册与使用\n" +
                        "2.1 您注册账号时，提交的信息应当真实有效。您对账号下所有操作承担全部责任。\n" +
                        "2.2 账号仅限本人使用，禁止出租、出借、转让、售卖账号。一旦发现账号共享、买卖，我们有权直接冻结账号、终止会员权益，不退还任何费用。\n" +
                        "2.3 请妥善保管账号登录信息。因密码泄露、主动分享账号造成的损失，全部由您自行承担，我方不承担责任。\n" +
                        "2.4 一个用户仅可注册合理数量账号，批量注册、恶意注册账号，我们有权直接封禁。\n" +
                        "3.软件服务内容\n" +
                        "3.1 倒数猫DayStar是一款倒计时工具APP，提供倒计时记录、桌面小组件、投屏、界面美化等基础功能；会员增值服务另行遵守《会员服务协议》。\n" +
                        "3.2 我们会持续迭代产品，可新增、调整、下线部分功能。\n" +
                        "3.3 为保障系统稳定，我们会不定期开展服务器维护、系统升级，期间可能出现短暂服务中断，我们会尽量减少对用户的影响，该情况不做补偿。\n" +
                        "3.4 平台上线的邀请、任务类活动均为自愿参与性质，平台可根据实际运营情况调整、下线相关活动；活动奖励判定、参与条件均以APP内活动页面载明规则为准，第三方社交平台仅作为活动预告，不作为活动执行依据。\n" +
                        "3.5 我们授予您一项有限、非独占、不可转让、可撤销的个人非商业许可，仅供您个人下载、安装、使用本软件服务。\n" +
                        "4.用户行为规范\n" +
                        "4.1 您使用本软件必须遵守中华人民共和国法律法规，不得利用本软件制作、存储、传播违法、暴力、色情、侵权、骚扰等违规内容。\n" +
                        "4.2 禁止使用外挂、脚本、逆向工程、抓包等手段攻击本软件、绕过付费机制、窃取软件资源。一旦发现，我们有权直接封禁账号，保留追究法律责任的权利。\n" +
                        "4.3 您在APP内录入、上传的所有内容，由您本人承担全部法律责任；如内容侵犯第三方权益，由您自行负责。\n" +
                        "5.知识产权\n" +
                        " \n" +
                        "5.1 倒数猫DayStar的软件代码、LOGO、图标、美术素材、界面设计、文案等全部知识产权，归属示例软件工作室。未经书面许可，任何人不得复制、修改、二次分发、商用。\n" +
                        "5.2 您在APP内自行录入的倒计时文字、图片等原创内容，知识产权归您本人所有，但您授予我们在提供服务必需范围内存储、展示该内容的使用权。\n" +
                        "6.服务的暂停、终止\n" +
                        "6.1 您可以随时注销账号，注销账号路径：倒数猫DayStar APP →【我的】→设置→账号注销。注销账号后，您的个人数据、倒计时记录将按《隐私政策》处理。\n" +
                        "6.2 您存在违规行为的，我们可直接限制功能、封禁账号，终止服务。\n" +
                        "6.3 如因政策要求、业务调整，我们需要停止本软件整体运营，会提前在APP内发布公告。\n" +
                        "6.4 不可抗力（自然灾害、政策调整等）造成服务中断，我们不承担赔偿责任。\n" +
                        "7.免责声明\n" +
                        "7.1 本软件仅作为倒计时工具提供服务，您录入的计划、提醒事项仅为辅助记录，我们不对您的人生计划、事件结果承担任何责任。\n" +
                        "7.2 因您自身设备故障、网络异常造成数据丢失，我们仅在合理范围内协助恢复，不承担赔偿责任。\n" +
                        "7.3 若本软件提供跳转至外部第三方链接、第三方服务入口，第三方服务由该第三方独立负责，我们不对第三方服务内容、安全性做任何担保。\n" +
                        "8.争议解决\n" +
                        "8.1 本协议适用中华人民共和国法律。任一条款被认定无效，不影响其余条款效力。\n" +
                        "8.2 双方产生纠纷优先友好协商；协商不成，任何一方可向示例软件工作室住所地有管辖权的人民法院提起诉讼。\n\n" +
                        " \n" +
                        "客服电话：13800000000\n" +
                        "客服邮箱：service@company.example\n" +
                        "5.知识产权\n" +
                        "5.知识产权\n" +
                        "客服电话：13800000000\n" +
                        "客服邮箱：service@company.example\n" +
                        "示例软件工作室 Copyright © 2026 倒数猫DayStar 保留所有权利"
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnAgree.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // 未成年人保护规则弹窗
    private void showMinorProtectionDialog() {
        // Same pattern again, with the dialog_minor_rule layout and its own content and button
        // ids.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_minor_rule, null);
        TextView tvContent = dialogView.findViewById(R.id.tv_minor_rule_content);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree_minor_rule);

        tvContent.setText(
                "倒数猫DayStar 未成年人个人信息保护规则\n\n" +
                        "生效日期：2026年10月23日\n" +
                        "倒数猫DayStar App（以下简称“本App”），严格依据《中华人民共和国个人信息保护法》《中华人民共和国未成年人保护法》《未成年人网络保护条例》《儿童个人信息网络保护规定》等法律法规制定本《未成年人个人信息保护规则》。本规则是《隐私政策》的组成部分，与《隐私政策》《用户协议》具备同等法律效力。\n" +
                        "一、总则\n" +
                        "本规则坚持最有利于未成年人的原则，专门用于规范本App对于未成年人个人信息的收集、存储、使用、传输、删除等处理行为。\n" +
                        "本规则适用于所有使用本App的未满十八周岁未成年人，以及未满十四周岁儿童的监护人。\n" +
                        "本App遵循合法、正当、必要、诚信原则，不主动收集未成年人非必要个人信息。\n" +
                        "二、信息收集规则\n" +
                        "本App不会主动收集未满14周岁未成年人的手机号、姓名、身份证号、设备标识、位置等个人信息。仅当用户主动发起账号注册、提交信息时，才会收集实现该功能所必需的信息。\n" +
                        "未满14周岁未成年人，不得自行向本App提交任何个人信息；如需提交个人信息，必须在监护人知情、明确同意并陪同的情况下进行。监护人有权拒绝未成年人提交个人信息。\n" +
                        "已满14周岁、未满18周岁的未成年人，在提交个人信息前，建议充分征求监护人的意见。\n" +
                        "本App支付功能由支付宝SDK提供技术支持，支付相关信息由支付宝按照其隐私政策独立处理；本App不收集、不存储银行卡号、支付密码、短信验证码等支付敏感信息。\n" +
                        "三、未成年人信息的使用与共享\n" +
                        "我们仅将收集到的必要信息用于实现用户发起的对应功能，不会超出约定范围使用。\n" +
                        "未经监护人明确同意，我们不会向第三方共享、转让、披露未成年人的个人信息；法律法规要求的情形除外。\n" +
                        "对受托处理信息的第三方，我们会要求其遵守未成年人信息保护相关规定，不得超出约定范围处理信息。\n" +
                        "四、监护人权利\n" +
                        "查阅、复制：监护人可以申请查阅、复制其监护下未成年人在本App留存的个人信息。\n" +
                        "删除：监护人发现未成年人未经许可提交信息，或者监护人撤回同意的，可申请删除未成年人全部个人信息。\n" +
                        "撤回同意：监护人可以随时撤回之前给予的信息收集同意。撤回之后我们不再处理该未成年人信息，并按要求清理。\n" +
                        "我们在核验监护人身份材料后，在法定时限内响应上述申请，不设置不合理门槛。\n" +
                        "五、信息安全保障\n" +
                        "我们采用加密存储、访问权限管控、安全审计等技术和管理措施，保护未成年人个人信息，防范信息泄露、丢失、篡改。\n" +
                        "如果发生未成年人信息安全事件，我们会依法及时通知监护人和监管部门。\n" +
                        "六、投诉反馈渠道\n" +
                        "监护人对本规则、信息处理行为有疑问、异议，或者提出查阅、更正、删除、撤回同意申请，可通过本App内公示的客服联系方式联系我们。我们会及时受理、核实并反馈处理结果。\n" +
                        "七、规则更新\n" +
                        "我们可能根据法律法规变化、产品调整更新本规则。更新后的规则会在App协议页面公示，标注更新时间。继续使用本App，即代表接受更新后的版本。\n" +
                        "八、其他约定\n" +
                        "本规则未尽事宜，以《隐私政策》《用户协议》为准。\n" +
                        "如本规则条款和法律冲突，以现行法律规定为准。\n" +
                        "启动页面勾选文字（直接复制）：\n" +
                        " 我已阅读并同意《用户协议》《隐私政策》\n" +
                        "《未成年人个人信息保护规则》"
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnAgree.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // =========================================================
    // 点击监听
    // =========================================================

    private void setupClickListeners() {
        // Each listener only forwards to a method; the other-login sheet is built fresh on every
        // tap.
        btnHuaweiLogin.setOnClickListener(v -> doHuaweiLogin());
        btnWxLogin.setOnClickListener(v -> doWechatLogin());
        tvOtherLogin.setOnClickListener(v -> showOtherLoginSheet());
    }

    // =========================================================
    // 华为账号一键登录
    // =========================================================

    private void doHuaweiLogin() {
        // Only shows a toast; no sign-in request is made.
        toast("华为账号登录暂未开放，请先使用验证码登录");
    }

    // =========================================================
    // 微信登录
    // =========================================================

    private void doWechatLogin() {
        toast("微信登录暂未开放，请先使用验证码登录");
    }

    // =========================================================
    // 二级登录弹窗
    // =========================================================

    private void showOtherLoginSheet() {
        // A new bottom sheet and a new inflated view are created on every open, so nothing from a
        // previous sheet is reused.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_other_login, null, false);
        dialog.setContentView(v);

        // Each item dismisses the sheet before acting, so the sheet does not stay on screen behind
        // the registration screen or the toast.
        v.findViewById(R.id.itemSmsLogin).setOnClickListener(view -> {
            dialog.dismiss();
            openRegisterPage();
        });
        v.findViewById(R.id.itemQqLogin).setOnClickListener(view -> {
            dialog.dismiss();
            doQqLogin();
        });
        v.findViewById(R.id.itemXiaomiLogin).setOnClickListener(view -> {
            dialog.dismiss();
            doXiaomiLogin();
        });
        v.findViewById(R.id.itemOppoLogin).setOnClickListener(view -> {
            dialog.dismiss();
            doOppoLogin();
        });

        v.findViewById(R.id.tvCancel).setOnClickListener(view -> dialog.dismiss());

        dialog.show();
        // The window background is cleared after show(), so the layout's own background defines
        // how the sheet looks.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Like the other entries in the sheet, this only shows a toast.
     */
    private void doQqLogin() {
        toast("QQ 登录暂未开放，请先使用验证码登录");
    }

    private void doXiaomiLogin() {
        toast("小米账号登录暂未开放，请先使用验证码登录");
    }

    private void doOppoLogin() {
        toast("OPPO 账号登录暂未开放，请先使用验证码登录");
    }

    // =========================================================
    // 调用后端登录接口
    //    POST api/user/login
    //    Body: { "username": "手机号", "code": "验证码" }
    //    token 依次从顶层和 data 下的 token / accessToken / jwt 字段中取
    // =========================================================

    private void loginToServer(String username, String code) {
        // JSON building and request setup can throw; the outer catch reports those failures with a
        // toast on the calling thread.
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);   // 手机号
            json.put("code", code);  // 验证码

            // Uses the (MediaType, String) order of RequestBody.create, sending the JSON as UTF-8.
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString());

            Request request = new Request.Builder()
                    .url(BASE_URL + "/" + LOGIN_PATH)
                    .post(body)
                    .build();

            // A new client is built on every call, with a 10-second connect timeout and a
            // 15-second read timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            // enqueue runs the call on an OkHttp background thread and returns at once; the
            // callbacks run off the main thread, which is why every toast inside is posted with
            // runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(() -> {
                        Log.e(TAG, "登录失败(网络): " + e.getMessage());
                        toast("登录失败：连不上服务器\n" + e.getMessage());
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body can be read only once, so it is turned into a string here; a
                    // missing body becomes "".
                    String respStr = response.body() != null ? response.body().string() : "";
                    Log.d(TAG, "登录响应长度=" + respStr.length());

                    // For a non-2xx status only the HTTP code is shown, and the body is not
                    // parsed.
                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> toast("登录失败：HTTP " + response.code()));
                        return;
                    }

                    try {
                        // A body that is not a JSON object, including "", makes this constructor
                        // throw, and the catch at the end reports a parse error.
                        JSONObject root = new JSONObject(respStr);

                        // 先取顶层字段，再取 data 下的字段
                        String token = firstNonEmpty(
                                opt(root, "token"),
                                opt(root, "accessToken"),
                                opt(root, "jwt"),
                                root.has("data") ? opt(root.getJSONObject("data"), "token") : null,
                                root.has("data") ? opt(root.getJSONObject("data"), "accessToken") : null
                        );

                        // Reached when none of the five lookups produced a value; for example
                        // {"data":{"jwt":"abc"}} fails, because jwt is only checked at the top
                        // level. The toast includes the raw response body.
                        if (TextUtils.isEmpty(token)) {
                            runOnUiThread(() -> toast("登录失败：后端没返回 token\n" + respStr));
                            return;
                        }

                        // Top-level userId wins over data.userId; the result may be null, and
                        // saveToken then skips user_id.
                        String userId = firstNonEmpty(
                                opt(root, "userId"),
                                root.has("data") ? opt(root.getJSONObject("data"), "userId") : null
                        );

                        // 有 data 时从 data 里取 vipLevel / identityId，否则从顶层取
                        int vipLevel = 2; // 默认 2
                        // When data exists, top-level vipLevel and identityId are ignored; inside
                        // either object vipLevel wins over identityId, and optInt returns 2 for a
                        // value that is not numeric. Example: {"data":{"identityId":3}} gives 3,
                        // while {"vipLevel":1,"data":{}} keeps 2.
                        try {
                            if (root.has("data")) {
                                JSONObject dataObj = root.getJSONObject("data");
                                if (dataObj.has("vipLevel")) {
                                    vipLevel = dataObj.optInt("vipLevel", 2);
                                } else if (dataObj.has("identityId")) {
                                    vipLevel = dataObj.optInt("identityId", 2);
                                }
                            } else if (root.has("vipLevel")) {
                                vipLevel = root.optInt("vipLevel", 2);
                            } else if (root.has("identityId")) {
                                vipLevel = root.optInt("identityId", 2);
                            }
                        } catch (Exception ignored) {}

                        // Runs on the OkHttp thread; saveToken writes the preferences there and
                        // posts the UI work itself.
                        saveToken(token, "sms", userId, vipLevel);

                    } catch (Exception e) {
                        runOnUiThread(() -> toast("登录失败：解析响应异常\n" + e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            toast("登录请求构造失败：" + e.getMessage());
        }
    }

    // 有该键时取字符串值，否则返回 null
    private static String opt(JSONObject o, String k) {
        // Returns null when the key is absent; a present value is turned into a string, so a
        // numeric userId of 42 becomes "42".
        try { return o.has(k) ? o.optString(k) : null; } catch (Exception ignored) { return null; }
    }

    /**
     * All arguments are evaluated before the call, and the first one that is neither null nor ""
     * is returned in argument order; null comes back when none qualifies or the array itself is
     * null.
     */
    private static String firstNonEmpty(String... vs) {
        if (vs == null) return null;
        for (String v : vs) if (!TextUtils.isEmpty(v)) return v;
        return null;
    }

    // =========================================================
    // 存 Token / userId，跳主页
    // =========================================================

    private void saveToken(String token, String loginType, String userId, int vipLevel) {
        // The app_prefs file holds jwt_token, login_type, is_vip, role and, when known, user_id.
        SharedPreferences sp = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("jwt_token", token);
        editor.putString("login_type", loginType);
        // is_vip reflects the tab chosen on this screen, while role is the level parsed from the
        // server response; the two are stored independently.
        editor.putInt("is_vip", isVipMode ? 1 : 0);
        editor.putInt("role", vipLevel);

        // user_id is written only when present, so a value left from an earlier login remains when
        // the response has none.
        if (!TextUtils.isEmpty(userId)) {
            editor.putString("user_id", userId);
        }

        // apply() commits the edit in memory at once and writes to disk asynchronously, so goHome
        // does not wait for the disk.
        editor.apply();

        // 写入 VipManager
        VipManager.saveVipLevel(this, vipLevel);

        // 拿到 user_id 时同步给 InviteUtil
        try {
            if (!TextUtils.isEmpty(userId)) {
                // Long.parseLong throws for a non-numeric id; the catch only prints the stack
                // trace, and the preferences are already saved, so the login still continues.
                InviteUtil.saveUserId(this, Long.parseLong(userId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "登录存进去 loginType=" + loginType + " isVip=" + isVipMode + " userId=" + userId + " vipLevel=" + vipLevel);

        // Needed because saveToken is called from the OkHttp callback thread, and toasts and
        // startActivity belong on the main thread.
        runOnUiThread(() -> {
            toast("登录成功，正在进入...");
            goHome();
        });
    }

    /**
     * Resolves the main screen by class name at runtime; if the class cannot be loaded, it shows a
     * toast and still finishes this screen.
     */
    private void goHome() {
        try {
            Intent intent = new Intent(LoginActivity.this,
                    Class.forName("com.example.dstapp.MainActivity"));
            startActivity(intent);
            // finish() removes this login screen, so pressing back from the main screen does not
            // return here.
            finish();
        } catch (Exception e) {
            toast("登录成功，但找不到主页 Activity。请把 goHome() 里的类名改成你的主页。");
            finish();
        }
    }

    // =========================================================
    // 跳注册页（依次尝试候选类名）
    // =========================================================

    private void openRegisterPage() {
        // Tried in order; the first class that loads is started, and only ClassNotFoundException
        // moves on to the next name.
        String[] candidates = new String[]{
                "com.example.dstapp.RegisterActivity",
                "com.example.dstapp.ActivityRegister"
        };

        for (String name : candidates) {
            try {
                Class<?> c = Class.forName(name);
                Intent intent = new Intent(LoginActivity.this, c);
                // This screen is not finished here, so pressing back from registration returns to
                // login.
                startActivity(intent);
                return;
            } catch (ClassNotFoundException ignored) {}
        }

        // Reached only when neither candidate class could be loaded.
        toast("未找到注册页面，请确认注册 Activity 类名（RegisterActivity 或 ActivityRegister）");
    }

    /**
     * Every message here uses the short duration, including the long multi-line error messages.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
