/*
 * Wraps content in a frame that adds a "VIP" badge in its top-end corner and gates clicks and
 * visibility by the user's VIP level. The constructor builds the badge and click handler and
 * starts observing VipManager's level LiveData. Every change and every setter runs applyState,
 * which sets frame and badge visibility from isQualified, a fresh VipManager.getVipLevel check
 * against requiredVipLevel. In feature mode the frame stays visible and a qualified click runs
 * vipAction; in the default permission mode a qualified user no longer sees the frame. The
 * observer is removed on detach and registered again on attach.
 */
package com.example.dstapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class VipGateLayout extends FrameLayout {

    // 是否启用门禁
    private boolean gateEnabled = true;

    // 功能门禁模式：true=功能类（未开通显示黄标；开通后黄标消失但仍可点），false=权限类（开通后整块隐藏）
    private boolean featureMode = false;

    // 需要的最小VIP等级
    private int requiredVipLevel = 3;

    /**
     * Created in init and added as the first child, so inflated children come after it until
     * onFinishInflate moves it to the front.
     */
    private TextView badge;
    /**
     * Run only on a qualified click in feature mode; when null, such clicks do nothing.
     */
    private Runnable vipAction;

    /**
     * Non-null while registered with observeForever, which keeps it receiving whether or not the
     * view is shown until onDetachedFromWindow removes it.
     */
    private Observer<Integer> vipObserver;


    public VipGateLayout(@NonNull Context context) {
        this(context, null);
    }

    public VipGateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipGateLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        badge = new TextView(getContext());
        badge.setText("VIP");
        badge.setTextColor(0xFFFFD700);
        badge.setTextSize(14);
        badge.getPaint().setFakeBoldText(true);
        badge.setShadowLayer(12, 0, 0, 0xFFFFD700);

        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Pinned to the top-end corner, 2 dp in from the right and top edges.
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.rightMargin = dp(2);
        lp.topMargin = dp(2);
        badge.setLayoutParams(lp);
        addView(badge);

        // Only a qualified click in feature mode runs vipAction; every other click, and every
        // click in permission mode, opens the pay screen through VipNav.openPay, even with the
        // gate disabled.
        setOnClickListener(v -> {
            if (featureMode && isQualified()) {
                if (vipAction != null) {
                    vipAction.run();
                }
            } else {
                VipNav.openPay(getContext());
            }
        });

        // Keeps the badge visible in the layout editor preview.
        if (isInEditMode()) {
            badge.setVisibility(View.VISIBLE);
        }
        // observeForever delivers the current value at once when one is set, so the initial state
        // is applied during construction.
        observeVipLevel();
    }

    private void observeVipLevel() {
        // 注册 VIP 监听
        LiveData<Integer> live = VipManager.getVipLevelLive();
        // With no LiveData nothing is observed now; onAttachedToWindow tries again while
        // vipObserver is still null.
        if (live != null) {
            vipObserver = new Observer<Integer>() {
                @Override
                public void onChanged(Integer vipLevel) {
                    applyState(vipLevel);
                }
            };
            live.observeForever(vipObserver);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching stops the observer, so a view attached again (a ViewPager2 page) observes anew.
        if (vipObserver == null) observeVipLevel();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (vipObserver != null) {
            // Clearing the field is what lets onAttachedToWindow register a new observer later.
            VipManager.getVipLevelLive().removeObserver(vipObserver);
            vipObserver = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Returns early unless the badge is this frame's own child, which init arranges in normal
        // construction.
        if (badge == null || badge.getParent() != this) return;

        // 子View禁用阴影与点击
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != badge) {
                // Inflated children lose elevation, shadows, clicks and focus, so they draw below
                // the badge and every tap reaches the frame's own click listener.
                child.setStateListAnimator(null);
                child.setElevation(0f);
                child.setTranslationZ(0f);
                child.setClickable(false);
                child.setFocusable(false);
            }
        }
        // 角标抬到最前 + 抬高Z
        bringChildToFront(badge);
        badge.setElevation(dp(10));
        badge.setTranslationZ(dp(10));

        // 角标允许画到容器外（不被裁剪）
        setClipChildren(false);
        setClipToPadding(false);

        // 点击交给容器
        setClickable(true);
        setFocusable(true);

        // 触发一次重绘
        requestLayout();
        invalidate();
    }

    public void setGateEnabled(boolean enabled) {
        gateEnabled = enabled;
        // applyState does not read the value passed in; the state comes from isQualified.
        applyState(VipManager.getVipLevelLive().getValue());
    }

    /** 功能门禁：未开通显示黄标，开通隐藏 */
    public void setFeatureMode(boolean enabled) {
        featureMode = enabled;
        applyState(VipManager.getVipLevelLive().getValue());
    }
    public void setRequiredVipLevel(int level) {
        requiredVipLevel = level;
        applyState(VipManager.getVipLevelLive()!=null?VipManager.getVipLevelLive().getValue():null);
    }
    public void setVipAction(@Nullable Runnable action) { vipAction = action; }

    /** 统一资格判断：只看VIP等级 */
    private boolean isQualified() {
        // Without a context the user counts as unqualified.
        if (getContext() == null) return false;
        return VipManager.getVipLevel(getContext()) >= requiredVipLevel;
    }


    private void applyState(@Nullable Integer vipLevel){
        boolean qualified = isQualified();

        // A disabled gate shows the frame without the badge, whatever the level.
        if (!gateEnabled) {
            setVisibility(View.VISIBLE);
            badge.setVisibility(View.GONE);
            return;
        }

        if (featureMode) {
            // 功能类：不禁用整块，只控制标
            setVisibility(View.VISIBLE);
            badge.setVisibility(qualified ? View.GONE : View.VISIBLE);
        } else {
            // 权限类：有资格时整块隐藏，未开通显示黄标
            setVisibility(qualified ? View.GONE : View.VISIBLE);
            badge.setVisibility(qualified ? View.GONE : View.VISIBLE);
        }
    }
    private int dp(int v) {
        // Converts dp to whole pixels: at density 2.75, dp(2) = round(5.5) = 6 and dp(10) =
        // round(27.5) = 28.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
