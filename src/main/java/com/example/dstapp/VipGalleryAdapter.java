/*
 * Shows a list of image paths as selectable gallery cells, loading each with Glide over a default
 * drawable and marking at most one cell with a border. selectedPosition holds the selection state.
 * Bind compares each position with it, and both clicks and setSelectedPosition change it and
 * refresh only the previous and new cells. Clicks also report the position and that cell's bound
 * path to the registered listener. updateImagePathAt replaces one path in the list the adapter was
 * constructed with.
 */
package com.example.dstapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class VipGalleryAdapter extends RecyclerView.Adapter<VipGalleryAdapter.GalleryViewHolder> {
    private Context context;
    private List<String> imagePaths;

    /**
     * NO_POSITION means no cell is selected yet, so no border shows at first.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;


    /**
     * Refreshes just the old and new cells: moving from 2 to 5 rebinds items 2 and 5, hiding one
     * border and showing the other.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // 刷新上一个选中项（取消边框）
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        // 刷新当前选中项（显示边框）
        notifyItemChanged(selectedPosition);
    }

    public VipGalleryAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        // The list reference is kept as given, so updateImagePathAt writes into the caller's list
        // and edits made to it elsewhere show on the next bind.
        this.imagePaths = imagePaths;
    }

    private OnGalleryItemClickListener mListener;

    public void setOnGalleryItemClickListener(OnGalleryItemClickListener listener) {
        // Only one listener is held; setting another replaces it, and null stops the callbacks.
        this.mListener = listener;
    }

    public interface OnGalleryItemClickListener {
        void onItemClick(int position, String imagePath);
    }

    /**
     * 动态更新指定位置的图片路径
     * @param position 要更新的位置
     * @param newImagePath 拼接好的完整图片路径
     */
    public void updateImagePathAt(int position, String newImagePath) {
        // Out-of-range positions are ignored: with four paths, position 4 or -1 changes nothing.
        if (position >= 0 && position < imagePaths.size()) {
            // List.set needs a mutable list; an unmodifiable one throws
            // UnsupportedOperationException here.
            imagePaths.set(position, newImagePath); // 替换列表中的图片路径
            notifyItemChanged(position); // 仅刷新当前位置的Item
        }
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_vip_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        String imagePath = imagePaths.get(position);
        // Every bind resets the image to the default drawable because holders are reused; it
        // stays until the path has loaded.
        holder.ivGalleryImage.setImageResource(R.drawable.super_deluxe_default);
        // A null or empty path leaves the default drawable in place; otherwise Glide loads the
        // path with the same drawable as its placeholder.
        if (imagePath != null && !imagePath.isEmpty()) {
            Glide.with(context).load(imagePath).placeholder(R.drawable.super_deluxe_default).into(holder.ivGalleryImage);
        }
        // 重置背景（避免回收复用时残留背景）
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // 控制边框显示/隐藏
        if (position == selectedPosition) {
            holder.ivSelectedBorder.setVisibility(View.VISIBLE); // 显示选中边框
        } else {
            holder.ivSelectedBorder.setVisibility(View.GONE);    // 隐藏选中边框
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // 1. 记录当前选中位置
            int oldPosition = selectedPosition;
            // position is the value captured when this cell was bound, and the listener below gets
            // the path from that same bind.
            selectedPosition = position;

            // 2. 仅刷新「旧选中位」和「新选中位」
            if (oldPosition != RecyclerView.NO_POSITION) {
                // No payload-aware onBindViewHolder is overridden, so the "update_border" payload
                // still leads to a full rebind of the cell, image load included.
                notifyItemChanged(oldPosition, "update_border"); // 取消旧选中的边框
            }
            notifyItemChanged(selectedPosition, "update_border"); // 显示新选中的边框

            // 3. 回调外部
            if (mListener != null) {
                mListener.onItemClick(position, imagePath);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty gallery.
        return imagePaths == null ? 0 : imagePaths.size();
    }

    static class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView ivGalleryImage;
        // 选中边框视图
        ImageView ivSelectedBorder; // 对应XML里的iv_selected_border

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both ids must exist in item_vip_gallery, because bind uses these views without null
            // checks.
            ivGalleryImage = itemView.findViewById(R.id.iv_gallery_image);
            // 初始化选中边框
            ivSelectedBorder = itemView.findViewById(R.id.iv_selected_border);
        }
    }


}
