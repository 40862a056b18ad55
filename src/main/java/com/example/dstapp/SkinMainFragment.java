/*
 * Builds the skin screen as a row of category tabs over a swipeable pager. onViewCreated creates
 * one CardSkinFragment page for each of the eleven category names and hands the pages to
 * SkinCategoryPagerAdapter. TabLayoutMediator then links tabs and pages and labels each tab with
 * the category name at the same index.
 */
package com.example.dstapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class SkinMainFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are looked up in onViewCreated, after this inflated layout has been returned.
        return inflater.inflate(R.layout.fragment_skin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The array length fixes both the page count and the tab count; tab i shows categories[i].
        String[] categories = {"颜值", "风景", "动漫", "游戏", "建筑", "爱情", "赛博朋克", "极简风", "古风", "分屏", "萌宠"};
        TabLayout tabLayout = view.findViewById(R.id.tab_layout_skin_category);
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager_skin_category);
        List<Fragment> fragmentList = new ArrayList<>();
        for (int i = 0; i < categories.length; i++) {
            // Each page is created without arguments, so nothing passed here tells a page which
            // category it sits under.
            fragmentList.add(new CardSkinFragment());
        }
        // requireActivity() does not throw here, because the fragment is attached by the time
        // onViewCreated runs.
        SkinCategoryPagerAdapter adapter = new SkinCategoryPagerAdapter(requireActivity(), fragmentList);
        viewPager2.setAdapter(adapter);
        // The adapter must be set before attach(), since TabLayoutMediator throws if the
        // ViewPager2 has no adapter when attaching; the lambda runs once per tab to set its text.
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> tab.setText(categories[position])
        ).attach();
    }

}
