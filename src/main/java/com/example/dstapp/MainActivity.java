/*
 * Hosts the app's main screen. It first sends users who have not agreed to the agreement to
 * UserAgreementActivity and closes itself. Otherwise it starts ResourceDownloadService, lays the
 * window out edge to edge with a transparent navigation bar, and adjusts the bottom navigation's
 * icons. Selecting a tab switches the bar between light and dark colour sets, plays a scale
 * animation on the icon and replaces the content container with a new fragment for that tab. The
 * home tab is selected last, after the listener is attached.
 */
package com.example.dstapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.dstapp.ui.UserAgreementActivity;
import com.example.dstapp.util.AgreementPrefs;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;

public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 先检查协议
        if (!AgreementPrefs.hasAgreed(this)) {
            // The check runs before setContentView, so users who have not agreed never inflate the
            // layout or start the download service.
            startActivity(new Intent(this, UserAgreementActivity.class));
            finish(); // 直接关闭主页面，不会走底部导航
            return;
        }

        // ========== 全屏 + 透明底部导航栏 ==========
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which is why the title is removed
        // first.
        setContentView(R.layout.activity_main);
        startService(new Intent(this, ResourceDownloadService.class));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        // 底部导航栏
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // setSystemUiVisibility replaces the whole flag set, so these flags, adding immersive
        // sticky and hidden navigation, are the ones in effect rather than the earlier call's.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        // 初始化底部导航
        bottomNav = findViewById(R.id.bottom_navigation);

        // ==================== 图标上边距设为 3dp ====================
        bottomNav.post(() -> {
            // Posted so it runs after layout, when the item views exist; with density 2.75, 3dp
            // gives Math.round(8.25) = 8 px.
            float density = getResources().getDisplayMetrics().density;
            int topMarginPx = Math.round(3 * density); // 3dp 转 px
            for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                MenuItem item = bottomNav.getMenu().getItem(i);
                NavigationBarItemView view = bottomNav.findViewById(item.getItemId());
                if (view != null) {
                    ImageView icon = view.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
                    if (icon != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
                        params.topMargin = topMarginPx;
                        icon.setLayoutParams(params);
                    }
                }
            }
        });

        bottomNav.setElevation(0f);

        // 隐藏官方默认静态胶囊指示器
        for (int i = 0; i < bottomNav.getMenu().size(); i++) {
            MenuItem item = bottomNav.getMenu().getItem(i);
            NavigationBarItemView view = bottomNav.findViewById(item.getItemId());
            if (view != null) {
                View indicator = view.findViewById(
                        com.google.android.material.R.id.navigation_bar_item_active_indicator_view
                );
                if (indicator != null) {
                    // INVISIBLE rather than GONE keeps the indicator's space in the item layout.
                    indicator.setVisibility(View.INVISIBLE);
                }
            }
        }

        // ===== 初始状态 =====
        applyLightTheme();

        // ===== 底部导航点击切换页面 =====
        bottomNav.setOnItemSelectedListener(menuItem -> {
            int itemId = menuItem.getItemId();

            // Reselecting the current tab returns true without recolouring, animating or
            // rebuilding its fragment.
            if (itemId == bottomNav.getSelectedItemId()) {
                return true;
            }

            // Home and record use the light colour set; card, screen, profile and any other id use
            // the dark one.
            if (itemId == R.id.nav_home || itemId == R.id.nav_record) {
                applyLightTheme();
            } else {
                applyDarkTheme();
            }

            animateIcon(menuItem);

            Fragment fragment = null;

            if (itemId == R.id.nav_home) {
                fragment = new HomeFragment();
            } else if (itemId == R.id.nav_record) {
                fragment = new RecordFragment();
            } else if (itemId == R.id.nav_card) {
                fragment = new CardFragment();
            } else if (itemId == R.id.nav_screen) {
                fragment = new ScreenFragment();
            } else if (itemId == R.id.nav_profile) {
                fragment = new ProfileFragment();
            }

            // An id outside the five known tabs leaves fragment null, so no transaction runs, yet
            // returning true still shows the item as selected.
            if (fragment != null) {
                // Each switch creates a fresh fragment instance and replaces the container's
                // content without a back stack entry, so tab state is not carried between
                // switches.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.nav_host_fragment, fragment, "HomeFragment")
                        .commit();
            }

            return true;
        });

        // ========== 默认选中首页 ==========
        bottomNav.setSelectedItemId(R.id.nav_home);
    }

    // 图标缩放动画
    private void animateIcon(MenuItem selectedItem) {
        NavigationBarItemView itemView = bottomNav.findViewById(selectedItem.getItemId());
        if (itemView == null) return;

        ImageView icon = itemView.findViewById(
                com.google.android.material.R.id.navigation_bar_item_icon_view
        );
        if (icon == null) return;

        // Each axis shrinks to 0.4, swells to 1.6 and settles at 1.0; the overshoot interpolator
        // with tension 5 pushes the motion past these keyframes within the 600 ms run.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 0.4f, 1.6f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 0.4f, 1.6f, 1.0f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(scaleX, scaleY);
        animSet.setDuration(600);
        animSet.setInterpolator(new OvershootInterpolator(5));
        animSet.start();
    }

    // 亮色主题
    private void applyLightTheme() {
        bottomNav.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.nav_color_light));
        bottomNav.setItemTextColor(ContextCompat.getColorStateList(this, R.color.nav_color_light));
        bottomNav.setBackgroundColor(Color.TRANSPARENT);
    }

    // 暗色主题
    private void applyDarkTheme() {
        bottomNav.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.nav_color_dark));
        bottomNav.setItemTextColor(ContextCompat.getColorStateList(this, R.color.nav_color_dark));
        bottomNav.setBackgroundColor(Color.TRANSPARENT);
    }
}
