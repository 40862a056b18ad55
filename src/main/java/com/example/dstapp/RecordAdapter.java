/*
 * Adapts a list of record strings to a RecyclerView in which each row is a single button showing a
 * shortened title. Taps and long presses are passed up as adapter positions through the two
 * listener interfaces, and the owner decides what to do with them. The list is held by reference,
 * so the owner changes it and then notifies the adapter.
 */
package com.example.dstapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 记录列表适配器
 * 每条记录显示为一个按钮，内容最多显示10个字
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private final List<String> data;
    private final OnItemClickListener listener;
    private final OnItemLongClickListener longListener;

    public RecordAdapter(List<String> data,
                         OnItemClickListener listener,
                         OnItemLongClickListener longListener) {
        this.data = data;
        this.listener = listener;
        this.longListener = longListener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        String raw = data.get(position);

        // 只展示前10个字，长了加省略号
        String title = makeTitle(raw);
        holder.btn.setText(title);

        // 单击：编辑
        holder.btn.setOnClickListener(v -> {
            // The position is read at click time rather than taken from onBindViewHolder, because
            // it can change after items move or are removed without a rebind. NO_POSITION during a
            // pending update drops the click.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(pos);
            }
        });

        // 长按：置顶 / 删除
        holder.btn.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && longListener != null) {
                longListener.onItemLongClick(pos);
                // Returning true consumes the long press, so it is not also handled as a click.
                // False passes the event on when no listener is set.
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        Button btn;

        VH(@NonNull View itemView) {
            super(itemView);
            btn = itemView.findViewById(R.id.btn_record_item);
        }
    }

    /**
     * 统一标题：最多10个字
     */
    private String makeTitle(String text) {
        if (text == null) return "";
        String t = text.trim();
        // Example: after trimming, a 10-character text is shown whole, while a 12-character one
        // becomes its first 10 UTF-16 characters followed by an ellipsis.
        if (t.length() <= 10) return t;
        return t.substring(0, 10) + "…";
    }
}
