/*
 * Builds the skin page: eleven category tabs over a ViewPager2, each page a SkinListFragment given
 * one folder under card_images/skin in the app's internal files directory. Names and folders are
 * paired by array index. The pages are created up front in that same order, and TabLayoutMediator
 * labels each tab with the categoryNames entry at its position.
 */
package com.example.dstapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardSkinFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] categoryNames = {"颜值", "风景", "动漫", "游戏", "建筑", "爱情",
                "赛博朋克", "极简风", "古风", "分屏", "萌宠"};
        // Index i pairs a tab name with its folder.
        String[] categoryFolders = new String[categoryNames.length];

        // 拼接应用内部存储的路径
        File skinBaseDir = new File(requireContext().getFilesDir(), "card_images/skin");

        // Folders follow the order of categoryNames. Adding a category means adding a name and a
        // folder at the same index, since the folder array is sized from the names.
        categoryFolders[0] = new File(skinBaseDir, "yz").getAbsolutePath();
        categoryFolders[1] = new File(skinBaseDir, "fj").getAbsolutePath();
        categoryFolders[2] = new File(skinBaseDir, "dm").getAbsolutePath();
        categoryFolders[3] = new File(skinBaseDir, "yx").getAbsolutePath();
        categoryFolders[4] = new File(skinBaseDir, "jz").getAbsolutePath();
        categoryFolders[5] = new File(skinBaseDir, "aq").getAbsolutePath();
        categoryFolders[6] = new File(skinBaseDir, "sbpk").getAbsolutePath();
        categoryFolders[7] = new File(skinBaseDir, "jjf").getAbsolutePath();
        categoryFolders[8] = new File(skinBaseDir, "gf").getAbsolutePath();
        categoryFolders[9] = new File(skinBaseDir, "fp").getAbsolutePath();
        categoryFolders[10] = new File(skinBaseDir, "mc").getAbsolutePath();

        TabLayout tabLayout = view.findViewById(R.id.tab_layout_skin_category);
        ViewPager2 viewPager2 = view.findViewById(R.id.view_pager_skin_category);

        // Clipping keeps page content drawn inside the pager's bounds and padding.
        viewPager2.setClipChildren(true);
        viewPager2.setClipToPadding(true);

        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < categoryNames.length; i++) {
            // 打印每个分类传入的真实路径
            Log.e("CardSkinFragment", "🚨 正在创建第 " + i + " 个分类 Fragment，路径: " + categoryFolders[i]);
            // Each page receives only its folder path. All eleven are built here, so the adapter
            // serves these prebuilt instances rather than making them on demand.
            fragments.add(SkinListFragment.newInstance(categoryFolders[i]));
        }
        // The activity is passed rather than this fragment, so the pages belong to the activity's
        // fragment manager and lifecycle.
        SkinCategoryPagerAdapter adapter = new SkinCategoryPagerAdapter(requireActivity(), fragments);
        viewPager2.setAdapter(adapter);

        // The labeller looks up categoryNames by page position, so the adapter must not report
        // more pages than there are names.
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> tab.setText(categoryNames[position])).attach();
    }

}
