/*
 * Runs the membership purchase screen. The user picks one of three plan cards, selects the payment
 * row and ticks the agreement; the fragment then creates an order on the backend, passes the
 * returned order string to AlipayHelper and, on a success status, confirms the order for up to
 * three attempts. A confirmed order stores the new session in "app_prefs". A background
 * order-status query then raises the locally saved VIP level and may open a dialog that collects
 * phone and birthday before the page closes. Fields hold the shared state: selectedAmount drives
 * both the plan code and the later VIP level, paying blocks duplicate orders, and selectedCard
 * tracks the highlight. On creation it also loads the user's VIP level to hide tiers.
 */
package com.example.dstapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.dstapp.model.ApiResult;
import com.example.dstapp.model.BindProfileRequest;
import com.example.dstapp.model.OrderStatusVO;
import com.example.dstapp.model.User;
import com.example.dstapp.net.ConfirmResp;
import com.example.dstapp.net.PayApi;
import com.example.dstapp.net.PayOrderResp;
import com.example.dstapp.network.ApiClient;
import com.example.dstapp.network.OrderApi;
import com.example.dstapp.network.UserApi;
import com.google.android.material.card.MaterialCardView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayFragment extends Fragment {

    /**
     * Payment-method indicator; refreshCircleUi only ever switches it to the selected drawable,
     * and no code resets it to empty.
     */
    private View circleAlipay; 
    private Button btnConfirmPay; 
    private View cbAgree; 
    /**
     * 0 means no method chosen, and the confirm button then refuses to pay; tapping the payment
     * row sets 1, the only other value ever written.
     */
    private int selectPayType = 0;
    /**
     * Flipped on every tap of cbAgree, whose background is swapped to match.
     */
    private boolean isAgreeChecked = false;

    /**
     * Selected-state colours: PAY_PINK fills and strokes the outer card, PAY_LIGHT_PINK fills its
     * inner card.
     */
    private final int PAY_PINK = Color.parseColor("#FD6CA5");
    private final int PAY_LIGHT_PINK = Color.parseColor("#FFE4E8");
    /**
     * The one highlighted card, or null; handleCardSelect keeps at most one card highlighted at a
     * time.
     */
    private MaterialCardView selectedCard = null;
    
    // 默认选中 98 (对应 YEAR_98)
    private String selectedAmount = "98"; 

    /**
     * The images are the tap targets; each tap writes selectedAmount and then highlights the
     * paired card.
     */
    private ImageView img1, img2, img3;
    private MaterialCardView card1, card2, card3;

    /**
     * True from startAlipay until resetPayBtn runs; the confirm handler shows a toast instead of
     * paying while it is set.
     */
    private boolean paying = false;
    /**
     * Posts delayed confirm retries onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Latest order-creation call, kept so that a new attempt cancels it first.
     */
    private Call<PayOrderResp> currentPayCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);

        circleAlipay = view.findViewById(R.id.circle_alipay);
        btnConfirmPay = view.findViewById(R.id.btn_confirm_pay);
        cbAgree = view.findViewById(R.id.cb_agree);
        TextView tvProtocolLink = view.findViewById(R.id.tv_protocol_link);

        img1 = view.findViewById(R.id.pay_img1);
        img2 = view.findViewById(R.id.pay_img2);
        img3 = view.findViewById(R.id.pay_img3);

        card1 = view.findViewById(R.id.card_pay_1);
        card2 = view.findViewById(R.id.card_pay_2);
        card3 = view.findViewById(R.id.card_pay_3);

        // 档位：月会员(¥28)、年度会员(¥98)、终身会员(¥298)
        img1.setOnClickListener(v -> {
            // Views do not follow price order: img1/card1 is 298, img2/card2 is 28 and img3/card3
            // is 98.
            selectedAmount = "298"; // PERMANENT
            // A second tap on the same image clears the highlight in handleCardSelect, but
            // selectedAmount keeps the value just written.
            handleCardSelect(card1);
        });
        img2.setOnClickListener(v -> {
            selectedAmount = "28";  // MONTH_28
            handleCardSelect(card2);
        });
        img3.setOnClickListener(v -> {
            selectedAmount = "98";  // YEAR_98
            handleCardSelect(card3);
        });

        View layoutAlipay = view.findViewById(R.id.layout_alipay);
        layoutAlipay.setOnClickListener(v -> {
            // Only one payment method exists here, and choosing it is one-way.
            selectPayType = 1;
            refreshCircleUi();
        });

        cbAgree.setOnClickListener(v -> {
            isAgreeChecked = !isAgreeChecked;
            cbAgree.setBackgroundResource(isAgreeChecked ? R.drawable.bg_circle_selected : R.drawable.bg_circle_empty);
        });

        tvProtocolLink.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ProtocolActivity.class);
            startActivity(intent);
        });

        // Guards run in order: payment method, then agreement, then in-flight order; startAlipay
        // runs only when all three pass.
        btnConfirmPay.setOnClickListener(v -> {
            if (selectPayType == 0) {
                Toast.makeText(getActivity(), "请先选择支付方式", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isAgreeChecked) {
                Toast.makeText(getActivity(), "请先勾选并同意协议", Toast.LENGTH_SHORT).show();
                return;
            }
            if (paying) {
                Toast.makeText(getActivity(), "正在处理支付，请勿重复点击", Toast.LENGTH_SHORT).show();
                return;
            }
            startAlipay();
        });

        // Asynchronous; its callback may hide cards and change the selection after the view is
        // returned.
        checkVipStatus();
        return view;
    }

    /**
     * Reads "jwt_token" from "app_prefs". If that is empty, it takes the first String preference
     * whose key contains "token" in any case and whose value is over 20 characters. getAll gives
     * no defined order, so any one of several matches may win. Returns "" with no context or no
     * match, never null.
     */
    private String getToken() {
        if (getContext() == null) return "";

        SharedPreferences sp = getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String token = sp.getString("jwt_token", "");

        if (token == null || token.isEmpty()) {
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                if (entry.getValue() instanceof String) {
                    String v = (String) entry.getValue();
                    // Example: key "AuthToken" with a 32-character value qualifies; key "token"
                    // with a 10-character value does not.
                    if (v.length() > 20 && entry.getKey().toLowerCase().contains("token")) {
                        token = v;
                        break;
                    }
                }
            }
        }

        // 令牌本身不写入日志，仅记录是否取到
        Log.d("TOKEN", "getToken 取到=[" + (token == null ? "null" : (token.isEmpty() ? "" : "***"))
                + "] | app_prefs所有key=" + sp.getAll().keySet());

        return token == null ? "" : token;
    }

    /**
     * Gives one identifier per install. The first call stores a 32-character hex string (a random
     * UUID with its dashes removed) under "local_device_id", and later calls return that stored
     * value. Returns "" without a context.
     */
    private String getLocalDeviceId() {
        if (getContext() == null) return "";

        SharedPreferences sp = getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String deviceId = sp.getString("local_device_id", "");

        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the value, so the second call in startAlipay reads the same id.
            sp.edit().putString("local_device_id", deviceId).apply();
            Log.d("DEVICE", "首次生成本地设备标识 local_device_id=" + deviceId);
        }

        return deviceId;
    }

    /**
     * Starts a purchase: it disables the button, builds the plan code from selectedAmount, creates
     * the order, then hands the order string to the payment SDK and routes its result.
     */
    private void startAlipay() {
        if (getContext() == null) return;

        String token = getToken();
        String localDeviceId = getLocalDeviceId();

        // Set before the network call so that a second tap hits the "processing" guard; the
        // callbacks re-enable through resetPayBtn.
        paying = true;
        btnConfirmPay.setEnabled(false);

        // A cancelled call still reaches onFailure, which returns before showing its error toast.
        if (currentPayCall != null) {
            currentPayCall.cancel();
        }

        PayApi payApi = RetrofitClient.getPayApi();

        // 与后端一致：MONTH_28、YEAR_98、PERMANENT
        String planCode;
        // Maps the amount string to the backend plan code, e.g. "98" gives YEAR_98.
        if ("28".equals(selectedAmount)) {
            planCode = "MONTH_28";
        } else if ("98".equals(selectedAmount)) {
            planCode = "YEAR_98";
        } else if ("298".equals(selectedAmount)) {
            planCode = "PERMANENT";
        } else {
            return;
        }

        Log.d("ORDER", "请求参数 token=" + (token.isEmpty() ? "" : "***")
                + " amount=" + selectedAmount
                + " plan=" + planCode
                + " userId=1"
                + " | local_device_id=" + localDeviceId);

        // Arguments in order: token without a prefix, order subject, amount string, plan code,
        // user id 1, and device id.
        currentPayCall = payApi.createOrder(token, "会员充值", selectedAmount, planCode, 1L, getLocalDeviceId());

        currentPayCall.enqueue(new Callback<PayOrderResp>() {
            @Override
            public void onResponse(Call<PayOrderResp> call, retrofit2.Response<PayOrderResp> response) {
                String serverMsg;
                try {
                    // The error body is read once into a string for the log; any read failure is
                    // logged as "null".
                    serverMsg = response.errorBody() != null ? response.errorBody().string() : "null";
                } catch (Exception e) {
                    serverMsg = "null";
                }

                Log.d("ORDER", "onResponse code=" + response.code()
                        + " | httpOk=" + response.isSuccessful()
                        + " | hasBody=" + (response.body() != null)
                        + " | body=" + response.body()
                        + " | errorBody=" + serverMsg);

                // Fragment detached: the button state is still reset, but no toast is shown.
                if (!isAdded() || getContext() == null) {
                    resetPayBtn();
                    return;
                }

                PayOrderResp body = response.body();
                // Success depends on the body's own code, 0 or 200, not on HTTP status; a missing
                // body always counts as failure.
                boolean bizOk = body != null && (body.code == 0 || body.code == 200);

                if (!bizOk) {
                    String fail = "body=" + body;
                    if (body != null) {
                        fail += " code=" + body.code + " msg=" + body.msg;
                    }
                    Log.d("ORDER", ">>> 判定为失败：" + fail);
                    resetPayBtn();
                    // Shows the server's msg when a body exists, otherwise a generic message.
                    Toast.makeText(getContext(), body == null ? "创建订单失败" : body.msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                String orderStr = body.orderStr;
                String outTradeNo = body.outTradeNo;

                Log.d("ORDER", "下单成功 outTradeNo=" + outTradeNo
                        + " orderStr长度=" + (orderStr != null ? orderStr.length() : "null"));

                // The SDK needs a non-empty order string, so an empty one stops here with the
                // button re-enabled.
                if (orderStr == null || orderStr.isEmpty()) {
                    resetPayBtn();
                    Toast.makeText(getContext(), "订单参数异常", Toast.LENGTH_SHORT).show();
                    return;
                }

                // outTradeNo is captured from this response so the later confirmation refers to
                // the same order.
                AlipayHelper.pay(requireActivity(), orderStr, (resultStatus, memo, result) -> {
                    if (!isAdded() || getContext() == null) {
                        return;
                    }

                    // The button stays disabled while the payment UI is open and is re-enabled
                    // only once the SDK reports back.
                    resetPayBtn();
                    Log.d("ORDER", "支付宝回调 resultStatus=" + resultStatus + " memo=" + memo);

                    // "9000" is the only status that leads to server confirmation. "6001" is
                    // reported as cancelled, and any other status is shown with its memo.
                    if ("9000".equals(resultStatus)) {

                        confirmOrderWithRetry(outTradeNo, 0);

                    } else if ("6001".equals(resultStatus)) {

                        Toast.makeText(getContext(), "已取消支付", Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getContext(), "支付结果：" + resultStatus + " " + memo, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<PayOrderResp> call, Throwable t) {
                // Transport failure, or cancellation through currentPayCall.cancel().
                Log.e("ORDER", "失败类型=" + t.getClass().getName() + " | " + t.getMessage(), t);
                if (!isAdded() || getContext() == null) {
                    resetPayBtn();
                    return;
                }

                resetPayBtn();

                // Cancellation is not shown to the user.
                if (call.isCanceled()) return;

                String err;
                String name = t.getClass().getName();

                // Classified by class-name substring, with timeout checked first. Example:
                // java.net.ConnectException gives the second message; any other exception shows
                // its message.
                if (name.contains("SocketTimeoutException")) {
                    err = "连接后端超时，检查IP和后端服务";
                } else if (name.contains("ConnectException")) {
                    err = "连不上后端，检查IP/端口/服务是否启动";
                } else {
                    err = "创建订单失败：" + t.getMessage();
                }

                Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Confirms a paid order. Success needs body code 0 or 200 plus a non-empty token. Otherwise it
     * retries while retryCount < 2, so there are at most three calls (counts 0, 1 and 2) spaced
     * 2.5 s apart, and transport failures use the same budget.
     */
    private void confirmOrderWithRetry(String outTradeNo, int retryCount) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        // Token and device id are read again on every attempt.
        String token = getToken();
        String localDeviceId = getLocalDeviceId();

        RetrofitClient.getPayApi()
                .confirmOrder(token, outTradeNo, localDeviceId)
                .enqueue(new Callback<ConfirmResp>() {
                    @Override
                    public void onResponse(Call<ConfirmResp> call, retrofit2.Response<ConfirmResp> response) {
                        if (!isAdded() || getContext() == null) {
                            return;
                        }

                        String err;
                        try {
                            err = response.errorBody() != null ? response.errorBody().string() : "null";
                        } catch (Exception e) {
                            err = "null";
                        }

                        Log.e("ORDER", "====== confirm 结果 ======");
                        Log.e("ORDER", "HTTP=" + response.code() + " isOk=" + response.isSuccessful()
                                + " body=" + response.body()
                                + " errBody=" + err);
                        Log.e("ORDER", "=========================");

                        ConfirmResp body = response.body();
                        // Confirmation counts only when the server also returns a fresh session
                        // token.
                        boolean bizOk = body != null && (body.code == 0 || body.code == 200)
                                && body.token != null && !body.token.isEmpty();

                        if (bizOk) {
                            // The session is saved before the status check, so later getToken
                            // calls return the new token.
                            saveLoginSession(body.token, body.userId, body.vipLevel);
                            checkAndBindProfile(outTradeNo);
                            return;
                        }

                        // Logs the attempt as 1-based: retryCount 0 is logged as the first
                        // attempt.
                        Log.d("ORDER", "confirmOrder 第" + (retryCount + 1) + "次未通过：body=" + body);

                        // Example: a failure at retryCount 2 does not reschedule and shows the
                        // "still processing" toast.
                        if (retryCount < 2) {
                            // Queued runnables are not removed when the fragment leaves, but the
                            // isAdded check at the top makes a late run return.
                            mainHandler.postDelayed(() -> confirmOrderWithRetry(outTradeNo, retryCount + 1), 2500);
                        } else {
                            Toast.makeText(getContext(), "支付处理中，请稍后在“我的”查看会员状态", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ConfirmResp> call, Throwable t) {
                        if (!isAdded() || getContext() == null) {
                            return;
                        }

                        // Same retry budget as a negative response, with a different final
                        // message.
                        if (retryCount < 2) {
                            mainHandler.postDelayed(() -> confirmOrderWithRetry(outTradeNo, retryCount + 1), 2500);
                        } else {
                            Toast.makeText(getContext(), "支付结果确认失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Checks the order on a new thread using a blocking execute(). Only a PAID status updates the
     * VIP level and can require binding. Any other status, an error code or an exception falls
     * through to the success toast and closes the page.
     */
    private void checkAndBindProfile(String orderNo) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        // Order status uses the ApiClient-built OrderApi, not the PayApi from RetrofitClient.
        OrderApi orderApi = ApiClient.get(requireContext()).create(OrderApi.class);

        new Thread(() -> {
            try {
                retrofit2.Response<ApiResult<OrderStatusVO>> resp = orderApi.getOrderStatus(orderNo).execute();

                if (resp.isSuccessful() && resp.body() != null) {
                    ApiResult<OrderStatusVO> res = resp.body();

                    if ((res.getCode() == 0 || res.getCode() == 200) && res.getData() != null) {
                        OrderStatusVO data = res.getData();

                        if ("PAID".equals(data.getStatus())) {

                            // 档位映射会员等级：
                            // MONTH_28 -> 3 月会员
                            // YEAR_98   -> 4 年会员
                            // PERMANENT -> 5 终身会员
                            int currentVipLevel = VipManager.getVipLevel(requireContext());
                            // The level comes from selectedAmount as it is now, not from the order
                            // response: 28 gives 3, 98 gives 4, 298 gives 5, and any other value
                            // gives 3.
                            int newLevel = 3; // 默认月会员

                            if ("98".equals(selectedAmount)) {
                                newLevel = 4; // 年会员
                            } else if ("298".equals(selectedAmount)) {
                                newLevel = 5; // 终身
                            } else {
                                newLevel = 3; // 月会员
                            }

                            // 只有比当前等级高时才升级
                            if (newLevel > currentVipLevel) {
                                // The level only ever rises here; e.g. a level-4 user who buys the
                                // 28 tier keeps 4.
                                VipManager.saveVipLevel(requireContext(), newLevel);
                            }

                            // When binding is needed, the dialog replaces the toast and page
                            // close; the page then closes only after a successful bind.
                            if (data.isNeedBind()) {
                                String bindToken = data.getBindToken();

                                if (isAdded() && getActivity() != null) {
                                    requireActivity().runOnUiThread(() -> showBindDialog(bindToken));
                                }
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on every path except the bind return above.
            if (isAdded() && getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "支付成功，已解锁全部功能", Toast.LENGTH_LONG).show();
                    closePayPage();
                });
            }
        }).start();
    }

    /**
     * Builds the bind form in code inside a non-cancellable dialog with a single confirm button.
     * The input is validated afterwards in submitBindProfile.
     */
    private void showBindDialog(String bindToken) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // 16 dp in pixels, e.g. density 3.0 gives 48 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView tv = new TextView(requireContext());
        tv.setText("为保障账户安全，请真实填写手机号和出生年月日，用于绑定VIP权益。");
        tv.setTextColor(Color.parseColor("#333333"));
        layout.addView(tv);

        EditText etPhone = new EditText(requireContext());
        etPhone.setHint("请输入真实手机号");
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(etPhone);

        EditText etBirthday = new EditText(requireContext());
        etBirthday.setHint("请选择出生年月日，如 1990-01-01");
        // Not focusable, so no keyboard appears; the date picker is the only way to enter text.
        etBirthday.setFocusable(false);
        etBirthday.setOnClickListener(v -> {
            // The picker opens on today's date.
            Calendar calendar = Calendar.getInstance();

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    requireContext(),
                    (view, year, month, dayOfMonth) -> {
                        // DatePicker months are zero-based: year 1990, month 0, day 1 gives
                        // "1990-01-01".
                        String date = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        etBirthday.setText(date);
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            datePickerDialog.show();
        });
        layout.addView(etBirthday);

        new AlertDialog.Builder(requireContext())
                .setTitle("完善VIP绑定信息")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("确认绑定", (dialog, which) -> {
                    String phone = etPhone.getText().toString().trim();
                    String birthday = etBirthday.getText().toString().trim();
                    submitBindProfile(bindToken, phone, birthday);
                })
                .show();
    }

    /**
     * Validates on the main thread, then posts the bind on a new thread and reports back through
     * runOnUiThread. The phone must be 11 digits beginning with 1 and then 3 to 9, so
     * "13812345678" passes and "12812345678" fails. The birthday check covers only the yyyy-MM-dd
     * shape.
     */
    private void submitBindProfile(String bindToken, String phone, String birthday) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        if (!phone.matches("^1[3-9]\\d{9}$")) {
            Toast.makeText(getContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            Toast.makeText(getContext(), "请选择出生年月日", Toast.LENGTH_SHORT).show();
            return;
        }

        OrderApi orderApi = ApiClient.get(requireContext()).create(OrderApi.class);
        BindProfileRequest request = new BindProfileRequest(bindToken, phone, birthday);

        new Thread(() -> {
            try {
                retrofit2.Response<ApiResult<String>> resp = orderApi.bindProfile(request).execute();

                if (resp.isSuccessful() && resp.body() != null) {
                    ApiResult<String> res = resp.body();

                    // A success code of 0 or 200 refreshes VIP state and closes the page; any
                    // other code shows the server's msg.
                    if (res.getCode() == 0 || res.getCode() == 200) {
                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "绑定成功，VIP已生效", Toast.LENGTH_LONG).show();
                                // This asynchronous refresh runs just before closing, and its
                                // callback returns early once the fragment is no longer added.
                                checkVipStatus();
                                closePayPage();
                            });
                        }
                    } else {
                        String msg = res.getMsg();

                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show());
                        }
                    }
                } else {
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), "绑定失败，请重试", Toast.LENGTH_SHORT).show());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), "网络异常，请重试", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    /**
     * Ends the host activity when it is PayActivity; otherwise pops this fragment from the back
     * stack.
     */
    private void closePayPage() {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof PayActivity) {
            getActivity().finish();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * The VIP level is stored under the "role" key, next to the token and user id.
     */
    private void saveLoginSession(String token, long userId, int vipLevel) {
        if (getContext() == null) return;

        getContext()
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("jwt_token", token)
                .putLong("userId", userId)
                .putInt("role", vipLevel)
                .apply();
    }

    /**
     * Clears the in-flight flag and re-enables the button when the view has been created.
     */
    private void resetPayBtn() {
        paying = false;

        if (btnConfirmPay != null) {
            btnConfirmPay.setEnabled(true);
        }
    }

    /**
     * Refreshes VIP state from the server. It does nothing without a token, and it sends the token
     * with a "Bearer " prefix, unlike createOrder. Only body code 200 is accepted here. The server
     * level is saved as is, so it can lower the stored level.
     */
    private void checkVipStatus() {
        if (getContext() == null) return;

        String token = getToken();
        if (token.isEmpty()) return;

        UserApi userApi = ApiClient.get(requireContext()).create(UserApi.class);

        userApi.getUserInfo("Bearer " + token).enqueue(new Callback<ApiResult<User>>() {
            @Override
            public void onResponse(Call<ApiResult<User>> call, retrofit2.Response<ApiResult<User>> response) {
                if (!isAdded() || getContext() == null) return;

                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    User user = response.body().getData();

                    if (user == null) return;

                    int level = user.getVipLevel();
                    VipManager.saveVipLevel(requireContext(), level);

                    // Retrofit already delivers callbacks on the Android main thread, so this runs
                    // immediately.
                    requireActivity().runOnUiThread(() -> {
                        // 月会员(3) 和 年会员(4)：隐藏 ¥28 和 ¥98，仅保留 ¥298
                        if (level == 3 || level == 4) {
                            if (card2 != null) { card2.setVisibility(View.GONE); card2.setEnabled(false); }
                            if (img2 != null) { img2.setVisibility(View.GONE); img2.setEnabled(false); }
                            if (card3 != null) { card3.setVisibility(View.GONE); card3.setEnabled(false); }
                            if (img3 != null) { img3.setVisibility(View.GONE); img3.setEnabled(false); }
                            // Levels 3 and 4 leave only the 298 tier, which is selected in
                            // advance; levels 0 to 2 leave the layout unchanged.
                            selectedAmount = "298"; // 默认选中终身
                            handleCardSelect(card1);
                            if (btnConfirmPay != null) btnConfirmPay.setVisibility(View.VISIBLE);

                        } else if (level >= 5) {
                            // 终身会员，隐藏充值
                            if (btnConfirmPay != null) btnConfirmPay.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "您是至尊会员，可直接使用", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // Failures are ignored, and all tiers stay visible.
            @Override
            public void onFailure(Call<ApiResult<User>> call, Throwable t) {
            }
        });
    }

    /**
     * Toggles the highlight: the current card is cleared, or the previous card is cleared and the
     * new one highlighted. A null card is ignored.
     */
    private void handleCardSelect(MaterialCardView selectedCard) {
        if (selectedCard == null) {
            return;
        }

        if (selectedCard == this.selectedCard) {
            setCardSelected(selectedCard, false);
            this.selectedCard = null;
        } else {
            if (this.selectedCard != null) {
                setCardSelected(this.selectedCard, false);
            }

            setCardSelected(selectedCard, true);
            this.selectedCard = selectedCard;
        }
    }

    private void setCardSelected(MaterialCardView card, boolean isSelected) {
        // Each card is expected to hold a MaterialCardView as its first child, which receives the
        // inner fill.
        MaterialCardView innerCard = (MaterialCardView) card.getChildAt(0);

        if (isSelected) {
            card.setCardBackgroundColor(PAY_PINK);
            card.setCardElevation(dp2px(18));
            card.setStrokeColor(PAY_PINK);
            card.setStrokeWidth((int) dp2px(2));

            innerCard.setCardBackgroundColor(PAY_LIGHT_PINK);
        } else {
            // Deselection removes elevation and stroke and whitens the inner card.
            card.setCardElevation(0);
            card.setStrokeWidth(0);

            innerCard.setCardBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 18 dp at density 2.0 gives 36 px.
     */
    private float dp2px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Only the selected state is drawn, since 1 is the only type ever chosen.
     */
    private void refreshCircleUi() {
        if (selectPayType == 1) {
            circleAlipay.setBackgroundResource(R.drawable.bg_circle_selected);
        }
    }
}
