package com.example.dstapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.example.dstapp.network.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.StubServer;

/**
 * Base of the app's tests: one stub server for the whole JVM, whose URL is the "dstapp.server"
 * setting the app reads, and each test starting as a new app process (the app's static state is
 * put back as a process starts with it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String SERVER = "dstapp.server";
    private static final String OUTPUT = "dstapp.test.stdout";

    static {
        synchronized (System.class) {
            if (System.getProperty(SERVER) == null) {
                // The VM of a device: Retrofit then hands its callbacks to the main thread there.
                System.setProperty("java.vm.name", "Dalvik");
                StubServer server;
                try {
                    server = new StubServer(0, Paths.get("stubs/server/card_images"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.setProperty(SERVER, server.baseUrl());
                StringBuffer captured = new StringBuffer();
                System.getProperties().put(OUTPUT, captured);
                PrintStream original = System.out;
                System.setOut(new PrintStream(new OutputStream() {
                    @Override
                    public void write(int b) {
                        original.write(b);
                        captured.append((char) b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        original.write(b, off, len);
                        captured.append(new String(b, off, len, StandardCharsets.UTF_8));
                    }
                }, true, StandardCharsets.UTF_8));
            }
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // Observers left by earlier tests' screens read the level as the value changes, so the
        // cache is cleared after it.
        ((MutableLiveData<Integer>) VipManager.getVipLevelLive()).setValue(-1);
        setStatic(VipManager.class, "cachedVipLevel", -1);
        setStatic(ApiClient.class, "retrofit", null);
        ShadowPayTask.pays = false;
    }

    private static long phones = System.nanoTime() % 100_000_000L;

    /** A phone number no earlier test used. */
    static String newPhone() {
        return "139" + String.format("%08d", ++phones % 100_000_000L);
    }

    /** Logs a new user in the way a user does: RegisterActivity, the SMS code, then login. */
    static String smsLogin() {
        String phone = newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
        register.findViewById(R.id.btn_send_code).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) register.findViewById(R.id.et_code)).setText(smsCode(phone));
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        shadowOf(register).getNextStartedActivity();
        return phone;
    }

    /**
     * Buys a plan through the pay screen with Alipay set to pay: pay_img1 is the lifetime plan
     * (VIP 5), pay_img2 the month (VIP 3), pay_img3 the year (VIP 4).
     */
    static void buy(int payImage) {
        ShadowPayTask.pays = true;
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        int[] images = {0, R.id.pay_img1, R.id.pay_img2, R.id.pay_img3};
        pay.findViewById(images[payImage]).performClick();
        pay.findViewById(R.id.layout_alipay).performClick();
        pay.findViewById(R.id.cb_agree).performClick();
        pay.findViewById(R.id.btn_confirm_pay).performClick();
        waitFor(pay::isFinishing);
        ShadowPayTask.pays = false;
    }

    /** Lets the calls a test left in flight finish inside it, so none lands in the next test. */
    @After
    public void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 3000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static String serverUrl() {
        return System.getProperty(SERVER);
    }

    /** The code the stub server's SMS gateway last printed for this phone. */
    static String smsCode(String phone) {
        Matcher m = Pattern.compile("SMS " + phone + ": (\\d{6})").matcher(System.getProperties().get(OUTPUT).toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** POSTs a form to the stub server, as Alipay's notice to the merchant is sent. */
    static String postForm(String path, String form) throws IOException {
        return post(path, "application/x-www-form-urlencoded", form);
    }

    static String post(String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
