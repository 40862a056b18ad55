/*
 * Keeps a list of short text records in the record_data preferences file and shows them through
 * RecordAdapter. Records are stored as a count plus one key per index, from record_text_0 up to
 * one less than the count, and recordList mirrors them in that order. Adding or editing writes one
 * key and then reloads the whole list from storage. Pinning or deleting changes recordList first
 * and then rewrites every key from it.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends Fragment {

    private ImageView ivAddRecord;
    private RecyclerView rvRecordList;
    private RecordAdapter adapter;
    /**
     * Shared with the adapter by reference, so it is changed in place with clear, add and remove
     * rather than replaced.
     */
    private final List<String> recordList = new ArrayList<>();

    private static final String PREFS_NAME = "record_data";
    private static final String KEY_COUNT = "record_count";
    private static final String KEY_TEXT_PREFIX = "record_text_";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivAddRecord = view.findViewById(R.id.iv_add_record);
        rvRecordList = view.findViewById(R.id.rv_record_list);

        rvRecordList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A click opens the dialog prefilled with that index's text for editing; a long click
        // opens the pin and delete menu.
        adapter = new RecordAdapter(recordList,
                position -> showRecordDialog(position, recordList.get(position)),
                this::showOptionsDialog);
        rvRecordList.setAdapter(adapter);

        // An index of -1 marks a new record in showRecordDialog and saveRecord.
        ivAddRecord.setOnClickListener(v -> showRecordDialog(-1, ""));

        loadAllRecords();
    }

    private void loadAllRecords() {
        recordList.clear();
        SharedPreferences prefs =
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Example: a count of 3 reads keys record_text_0, record_text_1 and record_text_2. A
        // missing key reads as empty and is still added, so list indexes stay aligned with the
        // storage keys.
        int count = prefs.getInt(KEY_COUNT, 0);
        for (int i = 0; i < count; i++) {
            String text = prefs.getString(KEY_TEXT_PREFIX + i, "");
            if (!TextUtils.isEmpty(text)) {
                recordList.add(text);
            } else {
                recordList.add("");
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showRecordDialog(int position, String initText) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated with a null parent because the dialog supplies its own window.
        View dialogView = inflater.inflate(R.layout.dialog_add_record, null);

        EditText etRecordText = dialogView.findViewById(R.id.et_record_text);
        ImageView ivConfirmSave = dialogView.findViewById(R.id.iv_confirm_save);

        if (!TextUtils.isEmpty(initText)) {
            etRecordText.setText(initText);
            etRecordText.setSelection(initText.length());
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own background show as
            // drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ivConfirmSave.setOnClickListener(v -> {
            // Empty or whitespace-only input keeps the dialog open and saves nothing.
            String input = etRecordText.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                Toast.makeText(requireContext(), "请输入记录内容", Toast.LENGTH_SHORT).show();
                return;
            }
            saveRecord(position, input);
            dialog.dismiss();
        });

        dialog.show();
    }

    private void saveRecord(int position, String text) {
        SharedPreferences prefs =
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // For a new record, the current count is the new key's index, and count plus one is the
        // new count. Example: with 2 records, the text goes to record_text_2 and the count becomes
        // 3; both values go in one edit and are applied together.
        if (position == -1) {
            int count = prefs.getInt(KEY_COUNT, 0);
            prefs.edit()
                    .putInt(KEY_COUNT, count + 1)
                    .putString(KEY_TEXT_PREFIX + count, text)
                    .apply();
        } else {
            // An edit overwrites the key at the same index and leaves the count unchanged.
            prefs.edit()
                    .putString(KEY_TEXT_PREFIX + position, text)
                    .apply();
        }

        // apply updates the in-memory preferences at once, so this reload already sees the new
        // value even while the disk write is pending.
        loadAllRecords();
        Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
    }

    private void showOptionsDialog(int position) {
        AlertDialog optionsDialog = new AlertDialog.Builder(requireContext())
                .setTitle("选择操作")
                .setItems(new String[]{"置顶", "删除"}, (dialog, which) -> {
                    if (which == 0) {
                        // Pinning removes the item and reinserts it at index 0, which shifts the
                        // items before it down by one. Example: pinning index 2 of a, b, c gives
                        // c, a, b.
                        String item = recordList.remove(position);
                        recordList.add(0, item);
                    } else if (which == 1) {
                        recordList.remove(position);
                    }
                    // Runs after either choice, so storage and the screen both follow the new
                    // order.
                    saveAllRecords();
                })
                .setNegativeButton("取消", null)
                .create();

        optionsDialog.show();
    }

    private void saveAllRecords() {
        SharedPreferences prefs =
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first drops keys beyond the new size, such as the last index after a delete.
        // The count and each text are then written back starting from index 0.
        editor.clear();
        editor.putInt(KEY_COUNT, recordList.size());
        for (int i = 0; i < recordList.size(); i++) {
            editor.putString(KEY_TEXT_PREFIX + i, recordList.get(i));
        }
        editor.apply();
        adapter.notifyDataSetChanged();
    }
}
