/*
 * Shows the user's name and level badge on the profile screen, with entry points to login, the VIP
 * payment screen and the privacy page. User info is loaded when the view is created and again on
 * every resume, so coming back from login refreshes the screen. Without a stored token it shows
 * the login prompt and the level-1 badge and makes no network call. With a token it requests user
 * info asynchronously and picks the badge from the server level or the locally stored role.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.dstapp.model.User;
import com.google.android.material.card.MaterialCardView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    private TextView tvUsername;
    private ImageView ivLevelBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ivLevelBadge = view.findViewById(R.id.iv_level_badge);
        tvUsername = view.findViewById(R.id.tv_username);

        // 点击用户名跳转登录页
        if (tvUsername != null) {
            tvUsername.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            });
        }

        MaterialCardView cardVipPay = view.findViewById(R.id.card_vip_pay);
        if (cardVipPay != null) {
            cardVipPay.setOnClickListener(v -> VipNav.openPay(requireContext()));
        }

        // 隐私政策入口
        TextView tvPrivacy = view.findViewById(R.id.tv_privacy);
        if (tvPrivacy != null) {
            tvPrivacy.setOnClickListener(v -> openPrivacyPolicy());
        }

        loadUserInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on each resume, so a login or level change made in another screen shows up
        // here.
        loadUserInfo();
    }

    // 核心逻辑：加载后端返回的用户信息
    private void loadUserInfo() {
        if (getContext() == null) return;

        SharedPreferences sp = getContext().getSharedPreferences("app_prefs",
                Context.MODE_PRIVATE);
        // The empty default makes a missing token take the logged-out branch below.
        String token = sp.getString("jwt_token", "");

        if (token.isEmpty()) {
            if (tvUsername != null) tvUsername.setText("点我登录/注册");
            if (ivLevelBadge != null) ivLevelBadge.setImageResource(R.drawable.leve1);
            return;
        }

        // The stored token is passed to getUserInfo unchanged. The callback runs later, after this
        // method has returned.
        RetrofitClient.getInstance().getApiService().getUserInfo(token).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // The fragment may be detached by the time the response arrives; in that case the
                // response is dropped without touching any view.
                if (getContext() == null) return;

                if (response.isSuccessful() && response.body() != null) {
                    User user = response.body();

                    if (tvUsername != null) {
                        tvUsername.setText("欢迎, " + user.getUsername());
                    }

                    Integer vipLevel = user.getVipLevel();
                    int levelToDisplay;

                    // 后端返回的等级大于1时以后端为准，否则使用本地缓存的 role
                    if (vipLevel != null && vipLevel > 1) {
                        levelToDisplay = vipLevel;
                    } else {
                        // Example: a server level of 3 shows badge 3. A null, 0 or 1 from the
                        // server falls back to the stored role, which itself defaults to 1.
                        levelToDisplay = sp.getInt("role", 1);
                    }

                    Log.d("ProfileDebug", "显示勋章等级: " + levelToDisplay);
                    updateLevelBadge(levelToDisplay);

                } else {
                    // An error response resets the badge to level 1 but keeps whatever username
                    // text is already shown.
                    if (ivLevelBadge != null) ivLevelBadge.setImageResource(R.drawable.leve1);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // A network failure leaves the current name and badge in place and only shows the
                // error message.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "网络错误: " + t.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 辅助方法：根据等级数字更换勋章
    private void updateLevelBadge(Integer vipLevel) {
        // Switching on an Integer unboxes it, so null is rejected first. Unlike the poster screen,
        // unknown values map to leve2 here: 1, 3, 4 and 5 pick their own drawable, while 2 or any
        // other value, such as 0 or 6, shows leve2.
        if (ivLevelBadge == null || vipLevel == null) return;

        int drawableRes;
        switch (vipLevel) {
            case 1:
                drawableRes = R.drawable.leve1;
                break;
            case 3:
                drawableRes = R.drawable.leve3;
                break;
            case 4:
                drawableRes = R.drawable.leve4;
                break;
            case 5:
                drawableRes = R.drawable.leve5;
                break;
            default:
                drawableRes = R.drawable.leve2;
                break;
        }
        ivLevelBadge.setImageResource(drawableRes);
    }

    /**
     * Opens the privacy page in an external app through ACTION_VIEW. When no app can handle the
     * intent, startActivity throws and a toast is shown instead.
     */
    private void openPrivacyPolicy() {
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app-site.example/privacy.html"));
            startActivity(browser);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "未找到可用的浏览器",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
