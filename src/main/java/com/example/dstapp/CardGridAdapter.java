/*
 * Binds a list of CardImageBean paths to grid cells, decoding each image on a background thread
 * and handing the bitmap back to the cell's view on the main thread. The list is kept by
 * reference, so the grid reads whatever the caller's list holds. A tap on a cell reports that
 * cell's path to the OnImageClickListener set at tap time.
 */
package com.example.dstapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class CardGridAdapter extends RecyclerView.Adapter<CardGridAdapter.CardGridViewHolder> {

    private final List<CardImageBean> mDataList;
    /**
     * May be null, and taps are ignored until one is set. Setting it after construction still
     * works, because holders read it on each click.
     */
    private OnImageClickListener listener;

    public interface OnImageClickListener {
        void onImageClick(String imagePath);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public CardGridAdapter(List<CardImageBean> dataList) {
        this.mDataList = dataList;
    }

    @NonNull
    @Override
    public CardGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_grid_item, parent, false);
        return new CardGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardGridViewHolder holder, int position) {
        String imagePath = mDataList.get(position).getImagePath();
        // The tag names the holder's current path, so a decode that ends after a rebind is dropped.
        holder.iv.setTag(imagePath);
        // 子线程解码图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each bind starts its own thread, so fast scrolling can run several decodes at
                // once for the same cell. The tag check on the main thread decides which result is
                // shown.
                File imgFile = new File(imagePath);
                // When the file is missing nothing is posted, so a recycled cell keeps its
                // previous image.
                if (imgFile.exists()) {
                    // 缩小采样，降低内存占用
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves both width and height. For example, a 1080x1920
                    // file decodes to 540x960, about a quarter of the pixels.
                    options.inSampleSize = 2;

                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                    // 主线程设置图片
                    holder.iv.post(new Runnable() {
                        @Override
                        public void run() {
                            // decodeFile returns null for a file it can't decode. The view then
                            // keeps whatever it showed before, as it does when the holder now
                            // shows another path.
                            if (bitmap != null && imagePath.equals(holder.iv.getTag())) {
                                holder.iv.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Non-static, so click handling can reach the adapter's listener and list.
     */
    public class CardGridViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;

        public CardGridViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv_grid_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder is no longer tied to an item, for example
                    // during removal, so the tap is dropped.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // 将当前图片的真实路径回调出去
                        listener.onImageClick(mDataList.get(getAdapterPosition()).getImagePath());
                    }
                }
            });
        }
    }
}
