/*
 * Hosts the card section: a tab strip over a ViewPager2 with four pages, linked by
 * TabLayoutMediator so tab i shows tabTitles[i] and taps and swipes stay in step. Tab text is grey
 * when idle and purple when selected. The selected tab's label is also made bold by finding the
 * TextView inside that tab's own view. saveSelectedImage is a separate entry point that stores a
 * chosen image path in shared preferences, keyed by position.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class CardFragment extends Fragment {

    /**
     * Indexed by page position, so its length must match the adapter's count of four.
     */
    private final String[] tabTitles = new String[]{"卡片", "皮肤", "主题", "P图自定义"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager);

        // 设置灰色和深紫色
        tabLayout.setTabTextColors(Color.parseColor("#808080"), Color.parseColor("#6f417c"));

        // Passing this fragment ties the pages to its child fragment manager and lifecycle.
        viewPager2.setAdapter(new CardViewPagerAdapter(this));

        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> tab.setText(tabTitles[position])).attach();

        // 为没有文字的 Tab 补上标题
        tabLayout.post(() -> {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getText() == null) {
                    tab.setText(tabTitles[i]);
                }
            }
        });

        // 选中的 Tab 文字加粗，取消选中恢复正常
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs built by the mediator have no custom view, so for them getCustomView is
                // null and the branch below does the work.
                TextView customTextView = (TextView) tab.getCustomView();
                if (customTextView == null) {
                    // The TabLayout's first child is the strip holding one view per tab in
                    // position order, so the tab's position picks its view. Every TextView child
                    // of that view gets the bold weight.
                    ViewGroup slidingTabIndicator = (ViewGroup) tabLayout.getChildAt(0);
                    if (tab != null && tab.getPosition() < slidingTabIndicator.getChildCount()) {
                        ViewGroup tabView = (ViewGroup) slidingTabIndicator.getChildAt(tab.getPosition());
                        for (int i = 0; i < tabView.getChildCount(); i++) {
                            if (tabView.getChildAt(i) instanceof TextView) {
                                ((TextView) tabView.getChildAt(i)).setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                } else {
                    customTextView.setTypeface(null, Typeface.BOLD);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Mirror of onTabSelected: restores the normal weight on the tab being left.
                TextView customTextView = (TextView) tab.getCustomView();
                if (customTextView == null) {
                    ViewGroup slidingTabIndicator = (ViewGroup) tabLayout.getChildAt(0);
                    if (tab != null && tab.getPosition() < slidingTabIndicator.getChildCount()) {
                        ViewGroup tabView = (ViewGroup) slidingTabIndicator.getChildAt(tab.getPosition());
                        for (int i = 0; i < tabView.getChildCount(); i++) {
                            if (tabView.getChildAt(i) instanceof TextView) {
                                ((TextView) tabView.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
                            }
                        }
                    }
                } else {
                    customTextView.setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // 初始加载时，设置第一个 Tab 为粗体
        tabLayout.post(() -> {
            // The listener was added after attach had already selected tab 0, so it never saw that
            // selection. This posted pass bolds the first tab's label once the tab views exist.
            if (tabLayout.getTabCount() > 0 && tabLayout.getTabAt(0) != null) {
                ViewGroup slidingTabIndicator = (ViewGroup) tabLayout.getChildAt(0);
                if (slidingTabIndicator != null && slidingTabIndicator.getChildCount() > 0) {
                    // 拿到第一个 Tab 的真正布局
                    ViewGroup firstTabView = (ViewGroup) slidingTabIndicator.getChildAt(0);
                    // 遍历寻找文字并加粗
                    for (int i = 0; i < firstTabView.getChildCount(); i++) {
                        if (firstTabView.getChildAt(i) instanceof TextView) {
                            ((TextView) firstTabView.getChildAt(i)).setTypeface(null, Typeface.BOLD);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * 保存用户选中的图片
     * @param imagePath 图片路径
     * @param position 位置索引
     */
    public void saveSelectedImage(String imagePath, int position) {
        // Does nothing for a null path, or when the fragment is detached and has no context.
        if (imagePath == null || getContext() == null) return;

        // 使用 SharedPreferences 保存选中的图片
        SharedPreferences prefs = getContext().getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // Each position has its own key, so position 2 writes selected_vip_image_path_2 in
        // WidgetPrefs, replacing any earlier path there. apply updates memory at once and writes
        // to disk in the background.
        prefs.edit()
                .putString("selected_vip_image_path_" + position, imagePath)
                .apply();
    }

    /**
     * 卡片页ViewPager的适配器，负责创建四个主要的Tab页面
     */
    private static class CardViewPagerAdapter extends FragmentStateAdapter {
        public CardViewPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Every call builds a fresh fragment, and any index outside 0 to 3 falls back to the
            // card page.
            switch (position) {
                case 0: return new CardCardFragment();
                case 1: return new CardSkinFragment();
                case 2: return new CardZhutiFragment();
                case 3: return new CustomEditFragment();
                default: return new CardCardFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at four, matching tabTitles and the cases above.
            return 4;
        }
    }
}
