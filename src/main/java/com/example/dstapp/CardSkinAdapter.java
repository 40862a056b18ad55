/*
 * Shows the images of one skin folder in a grid, loading each cell with Glide. The item count
 * comes from imageList, whose values are never read. The picture for a cell comes from listing
 * folderPath again on every bind and taking the file at that position. The two sources are
 * independent, so cells past the end of the folder listing stay blank.
 */
package com.example.dstapp;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class CardSkinAdapter extends RecyclerView.Adapter<CardSkinAdapter.ViewHolder> {

    private static final String TAG = "SkinAdapter";

    private List<Integer> imageList;
    private String folderPath;

    public CardSkinAdapter(List<Integer> imageList, String folderPath) {
        this.imageList = imageList;
        this.folderPath = folderPath;
        Log.d(TAG, "Adapter 初始化成功！当前数据数量: " + (imageList == null ? "0" : imageList.size()));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e(TAG, "onCreateViewHolder 被调用了！");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_skin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Log.d(TAG, "正在绑定第 " + position + " 个绿色色块");

        // File.listFiles makes no promise about order, so which file a position shows depends on
        // the order the file system returns.
        File folder = new File(folderPath);
        Log.e(TAG, "🔥 Adapter 拿到的真实路径是: " + folderPath);
        Log.e(TAG, "🔥 这个文件夹存在吗: " + folder.exists());

        // 直接用解压后的真实路径加载；只列图片，使位置与 SkinListFragment 的列表一致
        File[] allFiles = folder.listFiles(f -> {
            // Names are lowercased, so png, jpg and jpeg pass in any letter case. Other formats
            // are left out of the array and take up no positions.
            String n = f.getName().toLowerCase();
            return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
        });
        // A null listing, or a position past its end, leaves the holder empty.
        Glide.with(holder.iv_skin_image.getContext()).clear(holder.iv_skin_image);
        if (allFiles != null && position < allFiles.length) {
            // The override(300, 500) call below asks Glide to decode at that size rather than the
            // file's full size, which limits memory per cell.
            File imgFile = allFiles[position];

            // 使用Glide加载本地图片，限制解码尺寸为 300x500
            Glide.with(holder.iv_skin_image.getContext())
                    .load(imgFile.getAbsolutePath())
                    .override(300, 500)
                    .into(holder.iv_skin_image);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return imageList == null ? 0 : imageList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_skin_image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_skin_image = itemView.findViewById(R.id.iv_skin_image);
        }
    }
}
