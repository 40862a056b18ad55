/*
 * Supplies exactly three widget preview items to a RecyclerView, each built in code as a
 * FrameLayout holding a full-size ImageView and a white, shadowed TextView added on top.
 * onBindViewHolder picks a content size from the position, which is narrow for position 0, wide
 * and short for position 1 and square for the rest. It turns that size into padding against a
 * frame 300 dp wide and 200 dp tall. Every item loads the same bundled drawable with rounded
 * corners and shows the theme, subTheme and bigText given to the constructor.
 */
package com.example.dstapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.ViewHolder> {

    /**
     * The fields are fixed at construction; each bind joins the three text fields into the label.
     */
    private final String selectedImagePath;
    private final String theme;
    private final String subTheme;
    private final String bigText;

    public WidgetPreviewAdapter(String selectedImagePath, String theme, String subTheme, String bigText) {
        this.selectedImagePath = selectedImagePath;
        this.theme = theme;
        this.subTheme = subTheme;
        this.bigText = bigText;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 使用代码动态构建容器
        FrameLayout container = new FrameLayout(parent.getContext());
        // The container fills its parent; the visible content size comes only from the padding set
        // in onBindViewHolder.
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 1. 动态创建 ImageView (用来显示您的图片)
        ImageView iv = new ImageView(parent.getContext());
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP); // 居中裁剪
        iv.setBackgroundColor(0x00000000); // 确保底部透明，防止遮挡
        container.addView(iv);

        // 2. 动态创建 TextView (用来显示文字)
        TextView tv = new TextView(parent.getContext());
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTextColor(0xFFFFFFFF); // 高级白
        tv.setShadowLayer(4, 0, 0, 0xFF000000); // 黑色阴影，保证在任何图片上都清晰
        tv.setPadding(16, 16, 16, 16);
        // Added after the ImageView, so the text draws above the image.
        container.addView(tv);

        // The holder keeps direct references so binding needs no view lookups.
        return new ViewHolder(container, iv, tv);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // Density converts dp to px; at density 3 the square is 600 px, the short rectangle
        // 600x300 and the corner radius 60.
        float density = context.getResources().getDisplayMetrics().density;

        // 定义：方形内容的“理想”尺寸 (dp)
        final int SQUARE_SIZE_DP = 200;

        // 计算具体尺寸 (px)
        int squareSizePx = (int) (SQUARE_SIZE_DP * density);
        int rectWidthPx = (int) (SQUARE_SIZE_DP * density);
        int rectHeightPx = (int) (100 * density);
        int cornerPx = (int) (20 * density); // 图片圆角

        // 1. 确定内容的实际尺寸
        int contentWidth, contentHeight;
        // Each of the three positions gets its own content size: 80x100 dp, 200x100 dp, and a 200
        // dp square for position 2.
        if (position == 0) {
            contentWidth = (int) (80 * density);
            contentHeight = rectHeightPx;
        } else if (position == 1) {
            contentWidth = rectWidthPx;
            contentHeight = rectHeightPx;
        } else {
            contentWidth = contentHeight = squareSizePx;
        }

        // 2. 容器宽度取方形尺寸的 1.5 倍
        final float FULL_SCAFFOLD_RATIO = 1.5f;
        // 1.5 times the square, i.e. 300 dp, which is 900 px at density 3.
        int targetScaffoldWidth = (int) (squareSizePx * FULL_SCAFFOLD_RATIO);

        // 3. 计算填充 (居中显示)
        int padH = (targetScaffoldWidth - contentWidth) / 2;
        int padV = (squareSizePx - contentHeight) / 2;

        // 防止负数
        if (padH < 0) padH = 0;
        if (padV < 0) padV = 0;

        // 4. 应用填充
        holder.itemView.setPadding(padH, padV, padH, padV);

        // 5. 加载默认底图并裁剪圆角
        Glide.with(holder.itemView.getContext())
                .load(R.drawable.super_deluxe_default)
                .transform(new CenterCrop(), new RoundedCorners(cornerPx))
                .into(holder.imageView);
        StringBuilder sb = new StringBuilder();
        // Theme ends with a newline and subTheme with a blank line, and trim drops trailing
        // breaks; e.g. theme "A", an empty subTheme and bigText "B" give "A\nB".
        if (theme != null && !theme.isEmpty()) sb.append(theme).append("\n");
        if (subTheme != null && !subTheme.isEmpty()) sb.append(subTheme).append("\n\n");
        if (bigText != null && !bigText.isEmpty()) sb.append(bigText);

        holder.tvContent.setText(sb.toString().trim());
        // 设置字号
        holder.tvContent.setTextSize(14);
    }

    @Override
    public int getItemCount() { return 3; }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tvContent; // 用来显示文字

        public ViewHolder(@NonNull View itemView, ImageView imageView, TextView tvContent) {
            super(itemView);
            this.imageView = imageView;
            this.tvContent = tvContent;
        }
    }
}
