package com.example.dstapp;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

/**
 * VIP UI 辅助器
 */
public class VipUiHelper {

    /** 绑定 VIP 门锁 + VIP 标记（Fragment 版本） */
    public static void bindGate(View target, Fragment fragment, int forTab) {
        if (target == null || fragment == null) return;
        attachBadge(target, fragment.getViewLifecycleOwner());
        target.setOnClickListener(v -> VipNav.openPay(fragment.getContext()));
        bindVisibility(target, fragment);
    }

    /** 绑定 VIP 门锁（Activity 版本） */
    public static void bindGate(View target, FragmentActivity activity) {
        if (target == null || activity == null) return;
        attachBadge(target, activity);
        target.setOnClickListener(v -> VipNav.openPay(activity));
        // Hidden for any level of 1 or above, including the default 2. Visible only while the
        // level is -1 (uninitialized) or 0.
        VipManager.getVipLevelLive().observe(activity, level ->
                target.setVisibility(level != null && level >= 1 ? View.GONE : View.VISIBLE));
    }

    private static void bindVisibility(View target, Fragment fragment) {
        Observer<Integer> observer = level ->
                target.setVisibility(level != null && level >= 1 ? View.GONE : View.VISIBLE);
        // Must be called after the fragment's view exists, since getViewLifecycleOwner throws
        // before onCreateView.
        VipManager.getVipLevelLive().observe(fragment.getViewLifecycleOwner(), observer);
    }

    private static void attachBadge(View target, LifecycleOwner owner) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // With no parent, neither the badge nor the tag is set, so a later bind can still attach
        // the badge.
        if (parent == null) return;

        Object tag = target.getTag();
        // The Boolean tag marks that a badge was already added, so binding twice adds only one
        // badge. Any earlier tag is overwritten.
        if (tag instanceof Boolean) return;
        target.setTag(true);

        TextView badge = new TextView(target.getContext());
        badge.setText("VIP");
        badge.setTextColor(0xFFFFD700); // 金色
        badge.setTextSize(14f);
        badge.getPaint().setFakeBoldText(true);
        badge.setShadowLayer(12f, 0f, 0f, 0xFFFFD700);

        // Any parent takes the badge; a FrameLayout places it at the top end, and other layouts
        // convert the params to their own and add it after their children.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        badge.setLayoutParams(lp);
        parent.addView(badge);

        // The badge follows the given owner: the view lifecycle in the Fragment version, the
        // Activity in the Activity version.
        VipManager.getVipLevelLive().observe(owner, level ->
                badge.setVisibility(level != null && level >= 1 ? View.GONE : View.VISIBLE));
    }
}
