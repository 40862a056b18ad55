/*
 * Shows the images in the card_images/card folder of the app's internal files directory as a
 * three-column grid, and opens a full preview on tap. onViewCreated first fills mImageList through
 * initCardImages, then hands that same list to CardGridAdapter, so the scan must finish before the
 * adapter is built. A tap comes back from the adapter as a file path, which goes to
 * ImagePreviewActivity as an Intent extra.
 */
package com.example.dstapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardCardFragment extends Fragment {
    private static final String TAG = "CardCardFragment";
    private RecyclerView rvCardGrid;
    private CardGridAdapter mAdapter;
    private List<CardImageBean> mImageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvCardGrid = view.findViewById(R.id.rv_card_grid);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        rvCardGrid.setLayoutManager(layoutManager);
        // Must come before the adapter is built. The list is created here, and on a missing or
        // unreadable folder it stays empty rather than null, so the grid shows zero items.
        initCardImages();
        mAdapter = new CardGridAdapter(mImageList);
        rvCardGrid.setAdapter(mAdapter);
        mAdapter.setOnImageClickListener(imagePath -> {
            Intent intent = new Intent(getContext(), ImagePreviewActivity.class);
            intent.putExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH, imagePath);
            startActivity(intent);
        });
    }

    /**
     * 从应用内部目录加载 card_images/card 文件夹下的卡片图片
     */
    private void initCardImages() {
        mImageList = new ArrayList<>();
        String folderName = "card_images/card";
        File folder = new File(requireContext().getFilesDir(), folderName);

        if (!folder.exists() || !folder.isDirectory()) {
            Log.e(TAG, "card 文件夹不存在: " + folder.getAbsolutePath());
            return;
        }

        File[] files = folder.listFiles();
        if (files == null) {
            Log.e(TAG, "card 文件夹读取失败");
            return;
        }

        String[] validExtensions = {".png", ".jpg", ".jpeg", ".bmp", ".gif"};
        for (File file : files) {
            // Lowercasing first lets names such as A.PNG or b.JPeg match the lowercase suffixes.
            String fileName = file.getName().toLowerCase();
            boolean isValid = Arrays.stream(validExtensions).anyMatch(fileName::endsWith);
            if (isValid) {
                mImageList.add(new CardImageBean(file.getAbsolutePath()));
            }
        }

        // 排序
        mImageList.sort((b1, b2) -> b1.getImagePath().compareTo(b2.getImagePath()));
        // The sort above compares full paths, and all of them share one folder, so order is by
        // file name in plain character order. For example, B.png comes before a.png because
        // uppercase letters sort first.
        Log.d(TAG, "共加载 " + mImageList.size() + " 张图片，目录: " + folder.getAbsolutePath());
    }

}
