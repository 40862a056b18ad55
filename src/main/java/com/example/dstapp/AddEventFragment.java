/*
 * Collects a title, a yyyy-MM-dd date and an optional background image, then appends them to the
 * "event_data" preferences as the next numbered event. A picked image is copied into the app's
 * files first, and the copy's path waits in imagePath until save. Save reads the two fields, works
 * out whole days left, and writes every key together with the raised count in one edit before
 * popping back. An image is part of the event only if its pick finished before save; otherwise the
 * stored path is the empty string.
 */
package com.example.dstapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Adds one event to "event_data" under the keys HomeFragment reads (event_<n>_theme, _date,
 * _countdown, _imagePath and event_count), then returns to Home.
 */
public class AddEventFragment extends Fragment {

    private EditText etTitle;
    private EditText etDate;
    private ImageView ivBgPreview;
    /**
     * Set only by a copy that finished; saveEvent stores it as is, so an event saved without a
     * pick gets "".
     */
    private String imagePath = "";

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment is started; GetContent hands the callback null when the user backs out.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_event, container, false);
        etTitle = view.findViewById(R.id.et_title);
        etDate = view.findViewById(R.id.et_date);
        ivBgPreview = view.findViewById(R.id.iv_bg_preview);

        // Defaults to today in the same pattern that daysLeft parses, so saving without touching
        // the field gives a countdown of 0, since today's midnight has already passed.
        etDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        etDate.setOnClickListener(v -> showDatePicker());
        view.findViewById(R.id.btn_select_bg).setOnClickListener(v -> pickImage.launch("image/*"));
        view.findViewById(R.id.iv_confirm_save).setOnClickListener(v -> saveEvent());
        return view;
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // The picker opens on the current day, not on the field's text, and reports months from
        // zero: month 2 with day 5 is written as "-03-05".
        new DatePickerDialog(requireContext(), (picker, year, month, day) ->
                etDate.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Copies the picked image into the app's files, so the event keeps it after the pick. */
    private void onImagePicked(Uri uri) {
        if (uri == null) return;
        File dir = new File(requireContext().getFilesDir(), "event_images");
        // The result of mkdirs is not checked; an existing folder is fine, and any other failure
        // shows up when the file is opened below.
        dir.mkdirs();
        // The millisecond timestamp gives each pick a new file, and earlier copies stay where they
        // are; the name ends in ".jpg" whatever the source type.
        File target = new File(dir, "event_" + System.currentTimeMillis() + ".jpg");
        // Any exception from opening, reading or writing falls to the catch below, which shows a
        // toast.
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // The path and the preview change only after the whole copy is written, so a failed
            // pick keeps any earlier image.
            imagePath = target.getAbsolutePath();
            ivBgPreview.setImageURI(Uri.fromFile(target));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveEvent() {
        // Trimmed, so a title made only of spaces counts as empty and is refused.
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(requireContext(), "请输入事件名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // The date is stored without being checked; a value that does not parse gets a countdown
        // of 0 from daysLeft.
        String date = etDate.getText().toString();
        SharedPreferences prefs = requireContext().getSharedPreferences("event_data", Context.MODE_PRIVATE);
        // Events sit in slots 0 to count-1, so count is the index of the new one; with no events
        // yet it is 0.
        int count = prefs.getInt("event_count", 0);
        // A single editor carries all five writes, so the keys and the raised count are applied
        // together.
        prefs.edit()
                .putString("event_" + count + "_theme", title)
                .putString("event_" + count + "_date", date)
                .putString("event_" + count + "_countdown", String.valueOf(daysLeft(date)))
                .putString("event_" + count + "_imagePath", imagePath)
                .putInt("event_count", count + 1)
                .apply();
        Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
        // Leaves the screen by popping the back stack, which returns to the fragment beneath it.
        getParentFragmentManager().popBackStack();
    }

    /** Days from now to the start of the date, a part of a day counting as a whole one; 0 once it has come. */
    private static long daysLeft(String date) {
        try {
            // Parsing gives midnight at the start of that day in the default time zone.
            Date target = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            long diff = target.getTime() - System.currentTimeMillis();
            // Ceiling division by a day: a gap of 1.5 days gives (1.5 d + 1 d - 1 ms) / 1 d = 2,
            // and exactly one day gives 1.
            return diff > 0 ? (diff + (1000L * 60 * 60 * 24) - 1) / (1000L * 60 * 60 * 24) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
