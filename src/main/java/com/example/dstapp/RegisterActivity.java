/*
 * Phone-number login screen with an SMS code. The send button checks for an 11-character number,
 * starts a 60 s countdown and posts the number to sendCode. The register button posts the number
 * and code to login. Both requests call post on a new thread, which does blocking HTTP and then
 * returns to the UI thread to read the code/msg envelope. The action tag passed along decides
 * which button a failure resets, and a successful login stores the token and a role level before
 * opening the main screen.
 */
package com.example.dstapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Taken from a JVM system property when one is set, otherwise from the fixed host. Endpoint
     * paths are appended directly, so the value must end with a slash.
     */
    private static final String BASE_URL = System.getProperty("dstapp.server", "https://app.example/");
    private static final String PREF_NAME = "app_prefs";
    private static final String KEY_TOKEN = "jwt_token";

    private EditText etPhone, etCode;
    private Button btnSendCode, btnRegister;
    private CountDownTimer countDownTimer;

    /**
     * Passed through post so that the shared response handler and resetButtons know which flow
     * they are serving.
     */
    private static final String ACTION_SEND_CODE = "sendCode";
    private static final String ACTION_REGISTER  = "register";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        btnSendCode = findViewById(R.id.btn_send_code);
        btnRegister = findViewById(R.id.btn_register);

        ImageButton exitBtn = findViewById(R.id.btn_exit);
        exitBtn.setOnClickListener(v -> finish());

        btnSendCode.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            // Only the length is checked, so any 11 characters pass; for example, a 10-digit
            // number is rejected.
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                toast("请输入正确的11位手机号"); return;
            }
            // Disabled before the request so repeated taps cannot send twice. The countdown's
            // onFinish or resetButtons turns it back on.
            btnSendCode.setEnabled(false);
            startCountDown();

            final String url = BASE_URL + "api/user/sendCode";
            // quote escapes the phone and wraps it in quotes, so a stray quote mark cannot break
            // the hand-built JSON.
            final String json = "{\"username\":" + JSONObject.quote(phone) + "}";
            new Thread(() -> post(url, json, ACTION_SEND_CODE)).start();
        });

        btnRegister.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String code  = etCode.getText().toString().trim();
            if (phone.length() != 11) { toast("请输入正确的手机号"); return; }
            if (TextUtils.isEmpty(code)) { toast("请输入验证码"); return; }
            // Stays disabled on success because the activity finishes; each failure path calls
            // resetButtons with ACTION_REGISTER.
            btnRegister.setEnabled(false);

            final String url = BASE_URL + "api/user/login";
            final String json = "{\"username\":" + JSONObject.quote(phone) + ",\"code\":" + JSONObject.quote(code) + "}";
            new Thread(() -> post(url, json, ACTION_REGISTER)).start();
        });
    }

    private void startCountDown() {
        // Runs 60 s with 1 s ticks, and the label shows the whole seconds left. For example, 59000
        // ms shows "59s".
        // Kept so that a failed request or leaving the screen cancels it.
        countDownTimer = new CountDownTimer(60_000, 1000) {
            @Override public void onTick(long ms) { btnSendCode.setText((ms / 1000) + "s"); }
            @Override public void onFinish() { btnSendCode.setEnabled(true); btnSendCode.setText("获取验证码"); }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from writing to the destroyed screen's button during the seconds that are
        // left.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /** 通用POST + 身份字段解析 */
    private void post(String url, String jsonBody, String action) {
        // Each is assigned once in the try, and the catch returns, so the UI lambda below can
        // capture them.
        int status; String body;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8)); os.flush();
            }
            status = conn.getResponseCode();
            // getErrorStream can return null, and readStream then returns an empty body. That body
            // fails to parse and lands in the outer catch.
            InputStream is = (status == 200) ? conn.getInputStream() : conn.getErrorStream();
            body = readStream(is);
        } catch (Exception e) {
            String msg = e.getMessage();
            runOnUiThread(() -> { toast("网络请求失败: " + msg); resetButtons(action); });
            return;
        }
        // 解析信封 + vipLevel 兼容字段
        runOnUiThread(() -> {
            try {
                JSONObject root = new JSONObject(body);
                int code = root.optInt("code", -1);
                String msg = root.optString("msg", "操作失败");
                // Both the HTTP status and the envelope code must be 200. A missing code defaults
                // to -1, so HTTP 200 with {"msg":"x"} counts as a failure.
                boolean ok = (status == 200 && code == 200);

                if (ACTION_SEND_CODE.equals(action)) {
                    // On success the send button stays disabled until the countdown ends.
                    if (ok) toast(msg.isEmpty() ? "验证码已发送" : msg);
                    else { toast(msg); resetButtons(action); }
                    return;
                }

                if (ACTION_REGISTER.equals(action)) {
                    if (!ok) { toast(msg); resetButtons(action); return; }

                    // 解析 token 和 identityId
                    String token = root.optString("token", "");
                    // Defaults to 2. The lookup order is data.vipLevel, then data.identityId, and
                    // root.vipLevel only when there is no data key. For example,
                    // {"data":{"identityId":3}} gives 3. A data value that is not an object
                    // throws, the exception is swallowed, and the level stays 2.
                    int identityId = 2;
                    
                    // 尝试从不同位置获取 identityId
                    try {
                        if (root.has("data")) {
                            JSONObject d = root.getJSONObject("data");
                            if (d.has("vipLevel")) identityId = d.optInt("vipLevel", 2);
                            else if (d.has("identityId")) identityId = d.optInt("identityId", 2);
                        } else {
                            if (root.has("vipLevel")) identityId = root.optInt("vipLevel", 2);
                        }
                    } catch (Exception ignore) {}

                    // 保存到 SharedPreferences
                    if (!TextUtils.isEmpty(token)) {
                        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                        sp.edit()
                                .putString(KEY_TOKEN, token)
                                .putInt("role", identityId)
                                .apply();
                    }

                    // 写入 VIP 等级
                    VipManager.saveVipLevel(this, identityId);

                    toast("登录成功");
                    // finish runs even when goHome could not start the main screen.
                    goHome();
                    finish();
                }
            } catch (Exception e) {
                toast("解析响应失败: " + body);
                resetButtons(action);
            }
        });
    }

    /** 跳到主页 */
    private void goHome() {
        try {
            // Resolved by name at run time, so a missing class shows up as a toast rather than a
            // build error.
            Class<?> clz = Class.forName("com.example.dstapp.MainActivity");
            startActivity(new Intent(this, clz));
        } catch (Exception e) {
            toast("找不到主页 MainActivity，请改类名");
        }
    }

    /**
     * For sendCode, a label ending in "s" (such as "42s") marks a running countdown: the timer is
     * cancelled and the idle label is restored. Otherwise the button is left alone.
     */
    private void resetButtons(String action) {
        if (ACTION_REGISTER.equals(action)) btnRegister.setEnabled(true);
        else if (ACTION_SEND_CODE.equals(action)) {
            if (btnSendCode != null && btnSendCode.getText().toString().endsWith("s")) {
                if (countDownTimer != null) countDownTimer.cancel();
                btnSendCode.setEnabled(true);
                btnSendCode.setText("获取验证码");
            }
        }
    }

    /**
     * Lines are joined without their line breaks, which is enough for a JSON body. A null stream
     * yields an empty string.
     */
    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
