/*
 * Shows the images found in one folder as a three-column grid and opens a full-size preview when
 * one is tapped. The folder path arrives through the fragment arguments. onCreateView counts the
 * files whose names end in .png, .jpg or .jpeg and gives CardSkinAdapter one list entry per image,
 * together with the path. Taps are caught by an item-touch listener, not by the cells. On a short
 * tap it lists the folder again with the same extension filter, takes the file at the tapped
 * adapter position and starts SkinImagePreviewActivity with that file's absolute path.
 */
package com.example.dstapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinListFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the folder path and onCreateView reads it back.
     */
    private static final String ARG_FOLDER_PATH = "arg_folder_path";
    /**
     * Set only in onCreateView from the arguments; it becomes "" when the arguments exist but lack
     * the key.
     */
    private String folderPath;

    // 工厂方法，创建Fragment时传入文件夹路径
    public static SkinListFragment newInstance(String folderPath) {
        // The path goes into the arguments Bundle rather than a field, so it is still there when
        // the framework recreates the fragment, for example after a configuration change.
        SkinListFragment fragment = new SkinListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_PATH, folderPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skin_list, container, false);
        // 获取传入的路径参数
        if (getArguments() != null) {
            folderPath = getArguments().getString(ARG_FOLDER_PATH, "");
        }
        // 绑定RecyclerView
        RecyclerView rv = view.findViewById(R.id.rv_skin_category_list);
        // Three columns per row, so seven images fill two full rows and one cell of a third.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Each matching image adds a 0, so only the list's length carries information: a folder
        // holding a.png, b.JPG and notes.txt gives [0, 0].
        List<Integer> list = new ArrayList<>();
        // 创建File对象
        File folder = new File(folderPath);
        // File.listFiles returns null when the path is not a readable directory, which the check
        // below guards against before iterating.
        File[] files = folder.listFiles(); // 获取文件夹下所有文件/文件夹，可能为null
        // 判断文件夹是否存在、是否为文件夹、是否有文件
        if (folder.exists() && folder.isDirectory() && files != null) {
            // 遍历所有文件，筛选图片并加入list
            for (File file : files) {
                // Lowercasing lets upper-case extensions such as .PNG or .JPEG pass the suffix
                // test.
                String fileName = file.getName().toLowerCase();
                // 只匹配 .png/.jpg/.jpeg 结尾的文件（图片）
                if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                    list.add(0);
                }
            }
        }
        CardSkinAdapter adapter = new CardSkinAdapter(list, folderPath);
        rv.setAdapter(adapter);
        // Taps are detected here instead of through click listeners on the cells; the listener
        // only watches events and never consumes them.
        rv.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // 按下时的坐标
            private float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only ACTION_DOWN and ACTION_UP matter; moves and cancels fall through with no
                // effect, and downX/downY keep the last press until the next one.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下时的坐标
                        downX = e.getX();
                        downY = e.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 计算移动距离（阈值：10像素）
                        float moveX = Math.abs(e.getX() - downX);
                        float moveY = Math.abs(e.getY() - downY);
                        // A tap is a press and release no more than 10 pixels apart on each axis:
                        // down at (100, 200) and up at (108, 195) gives 8 and 5, a click, while up
                        // at (112, 200) gives 12 and counts as a drag or scroll.
                        boolean isClick = moveX <= 10 && moveY <= 10;
                        if (isClick) {
                            // 1. 获取手指下方的Item View
                            View clickedView = rv.findChildViewUnder(e.getX(), e.getY());
                            if (clickedView != null) {
                                // 2. 获取当前位置
                                int position = rv.getChildAdapterPosition(clickedView);
                                if (position != RecyclerView.NO_POSITION) {
                                    // 3. 重新获取最新文件列表（只含图片，与列表的位置一一对应）
                                    File[] newFiles = folder.listFiles(f -> {
                                        String n = f.getName().toLowerCase();
                                        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
                                    });
                                    // 4. 先判空再判数组长度
                                    if (newFiles != null && position < newFiles.length) {
                                        // The adapter position indexes into this fresh listing of
                                        // images, in the order the adapter binds them.
                                        String path = newFiles[position].getAbsolutePath();
                                        // The image path is the only data handed to the preview
                                        // screen, under the "IMAGE_PATH" extra key.
                                        Intent intent = new Intent(getContext(), SkinImagePreviewActivity.class);
                                        intent.putExtra("IMAGE_PATH",path);
                                        startActivity(intent);
                                    }
                                }
                            }                        }
                        break;
                }
                // Returning false means the RecyclerView never intercepts, so scrolling carries on
                // as normal and onTouchEvent below is not called for these gestures.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // 不处理
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // 不处理
            }
        });
        return view;
    }

}
