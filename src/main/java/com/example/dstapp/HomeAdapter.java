/*
 * Binds a list of events to home cards showing theme, sub theme, a days-left count parsed from the
 * sub theme, and the event image or a placeholder. When VIP status is on, a card also shows an
 * image whose path is read from WidgetPrefs under that card's position. Each bind restarts a
 * per-card runnable on one shared main-thread handler that recomputes the count every second until
 * the card is rebound or recycled. Taps and long presses report the holder's current adapter
 * position to listeners set through the setters, and a long press offers pin or delete.
 */
package com.example.dstapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.imageview.ShapeableImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    /**
     * The list reference is used as given; getItemCount returns 0 for a null list, so binding
     * never runs then.
     */
    private List<Event> eventList;
    private OnItemClickListener mListener; // 点击监听器

    private OnActionListener actionListener; // 置顶/删除监听器
    /**
     * Read on each bind, so a change reaches only cards bound afterwards unless the caller also
     * notifies the adapter.
     */
    private boolean isVip = false; // VIP状态
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnActionListener {
        void onPin(int position);
        void onDelete(int position);
    }

    // 提供给 Fragment 设置点击事件的方法
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    // 设置VIP状态
    public void setVipStatus(boolean vip) {
        this.isVip = vip;
    }

    public HomeAdapter(List<Event> eventList) {

        this.eventList = eventList;
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_card, parent, false);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeViewHolder holder, int position) {
        Event event = eventList.get(position);

        holder.tvTheme.setText(event.getTheme());
        holder.tvSubTheme.setText(event.getSubTheme());

        // 倒计时基于用户在表单里选择的日期（subTheme）
        String dateStr = event.getSubTheme();
        // subTheme is parsed as "yyyy-MM-dd". Empty or unparseable text leaves tvBigText blank.
        holder.tvBigText.setText("");
        // updateCountdown fills the text at once, and startCountdownTimer keeps it current while
        // the card stays bound.
        updateCountdown(holder, dateStr);
        startCountdownTimer(holder, dateStr);

        if (event.getImagePath() != null && !event.getImagePath().isEmpty()) {
            // 强制 MATCH_PARENT 宽度，清除可能存在的 margin
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.setMargins(0, 0, 0, 0);
            holder.imageView.setLayoutParams(params);

            // RoundedCorners here takes 16 raw pixels, unlike the dp-scaled radius in
            // CustomEditFragment.
            Glide.with(holder.itemView.getContext())
                    .load(event.getImagePath())
                    .transform(new CenterCrop(), new RoundedCorners(16))
                    .into(holder.imageView);
            // 显示图片，隐藏占位图
            holder.imageView.setVisibility(View.VISIBLE);
            holder.tvWhiteCover.setVisibility(View.GONE);
            holder.ivHomeCard.setVisibility(View.GONE);
        } else {
            // 隐藏图片，显示占位图
            holder.imageView.setVisibility(View.GONE);
            holder.tvWhiteCover.setVisibility(View.VISIBLE);
            holder.ivHomeCard.setVisibility(View.VISIBLE);  // 显示默认图片
        }

// 显示投屏图片（仅在 VIP 状态下显示，从 SP 读取用户在弹窗中选择的图片）
        if (isVip) {
            // The key suffix is the bind position, matching the dialog index that
            // CustomEditFragment writes under selected_vip_image_path_.
            String vipPath = holder.itemView.getContext()
                    .getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    .getString("selected_vip_image_path_" + position, null);
            Log.e("IMG", "读到 position=" + position + " vipPath=" + vipPath);

            if (vipPath != null && !vipPath.isEmpty()) {
                holder.ivVipImage.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext())
                        .load(vipPath)
                        .into(holder.ivVipImage);
            } else {
                // 没选择图片时清除旧图
                Glide.with(holder.itemView.getContext()).clear(holder.ivVipImage);
                holder.ivVipImage.setVisibility(View.GONE);
            }
        } else {
            // 非 VIP 状态清除旧图
            Glide.with(holder.itemView.getContext()).clear(holder.ivVipImage);
            holder.ivVipImage.setVisibility(View.GONE);
        }

        // 使用 adapterPosition 而非外部变量 position，适配置顶排序
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // getAdapterPosition can be NO_POSITION (-1), and unlike the long-press handler
                // this passes it to the listener unchanged.
                mListener.onItemClick(holder.getAdapterPosition());
            }
        });

        // 长按弹出置顶/删除菜单
        holder.itemView.setOnLongClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            // NO_POSITION means the holder has no current position, and the press is consumed
            // without showing the menu.
            if (adapterPosition == RecyclerView.NO_POSITION) return true;
            new AlertDialog.Builder(holder.itemView.getContext())
                    .setTitle("操作")
                    .setItems(new String[]{"置顶", "删除"}, (dialog, which) -> {
                        // adapterPosition was taken when the menu opened, not when an entry is
                        // chosen. Entry 0 is pin, and the only other entry, 1, is delete.
                        if (actionListener == null) return;
                        if (which == 0) {
                            actionListener.onPin(adapterPosition);
                        } else {
                            actionListener.onDelete(adapterPosition);
                        }
                    })
                    .show();
            return true;
        });
    }

    // 倒计时显示逻辑（剩余天数）
    private void updateCountdown(HomeViewHolder holder, String dateStr) {
        // Null or empty input returns without touching the text, so it stays blank from
        // onBindViewHolder.
        if (TextUtils.isEmpty(dateStr)) return;
        try {
            // SimpleDateFormat is lenient by default, so a part such as month 13 rolls into the
            // next year instead of failing. Text that does not match throws ParseException, which
            // is only printed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date targetDate = sdf.parse(dateStr);
            if (targetDate == null) return;
            long now = System.currentTimeMillis();
            // The parsed date is local midnight, so the difference runs from now to the start of
            // that day.
            long diff = targetDate.getTime() - now;
            // Example: 1.5 days left is 129,600,000 ms; adding 86,399,999 gives 215,999,999, and
            // dividing by 86,400,000 gives 2. The day length of 86,400,000 fits in an int, so the
            // product does not overflow.
            if (diff > 0) {
                // 距离目标日期还有多少天; a part of a day counts as a whole one, so tomorrow shows 1.
                long daysLeft = (diff + (1000 * 60 * 60 * 24) - 1) / (1000 * 60 * 60 * 24);

                // 直接显示剩余天数
                holder.tvBigText.setText(String.valueOf(daysLeft));
            } else {
                // 已到期或过期，显示 0 天
                holder.tvBigText.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 定时刷新
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All runnables share one handler built on the main looper with the adapter, so updates run on
     * the UI thread and each holder's runnable can be removed on its own.
     */
    private void startCountdownTimer(HomeViewHolder holder, String dateStr) {
        // Removing the holder's previous runnable first keeps a rebound card from running two
        // loops, one of them with the old date.
        if (holder.countdownRunnable != null) {
            handler.removeCallbacks(holder.countdownRunnable);
        }
        holder.countdownRunnable = new Runnable() {
            @Override
            public void run() {
                updateCountdown(holder, dateStr);
                // Reposts itself every 1000 ms with no end condition, so only removeCallbacks in
                // startCountdownTimer or onViewRecycled stops it.
                handler.postDelayed(this, 1000);
            }
        };
        // post runs the first update on the next main-loop pass, not after a one-second delay.
        handler.post(holder.countdownRunnable);
    }

    @Override
    public void onViewRecycled(HomeViewHolder holder) {
        super.onViewRecycled(holder);
        // 防止内存泄漏和数据错乱
        if (holder.countdownRunnable != null) {
            handler.removeCallbacks(holder.countdownRunnable);
        }
    }

    @Override
    public int getItemCount() {
        return eventList == null ? 0 : eventList.size();
    }

    /**
     * Child views are looked up once per holder so binds do not search the layout again. The
     * holder owns countdownRunnable so the adapter can cancel that card's loop.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        TextView tvTheme, tvSubTheme, tvBigText;
        ShapeableImageView imageView, ivVipImage;
        TextView tvWhiteCover;
        TextView ivHomeCard;

        // 用于定时刷新的 Runnable
        public Runnable countdownRunnable;

        public HomeViewHolder(View itemView) {
            super(itemView);
            tvTheme = itemView.findViewById(R.id.tv_theme);
            tvSubTheme = itemView.findViewById(R.id.tv_sub_theme);
            tvBigText = itemView.findViewById(R.id.tv_big_text);
            imageView = itemView.findViewById(R.id.iv_event_image);
            ivVipImage = itemView.findViewById(R.id.iv_vip_image);
            tvWhiteCover = itemView.findViewById(R.id.tv_white_cover);
            ivHomeCard = itemView.findViewById(R.id.iv_home_card);
        }
    }

}
