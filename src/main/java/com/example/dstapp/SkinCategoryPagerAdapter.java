/*
 * Feeds a ViewPager2 from a list of fragments given at construction, one page per entry in list
 * order.
 */
package com.example.dstapp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments, one per skin category.
 */
public class SkinCategoryPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments;

    public SkinCategoryPagerAdapter(@NonNull FragmentActivity activity, List<Fragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) { return fragments.get(position); }

    /**
     * The page count follows the list's size.
     */
    @Override
    public int getItemCount() { return fragments.size(); }
}
