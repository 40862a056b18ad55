/*
 * Shows a fixed minor-policy layout and closes itself when its back button is tapped.
 */
package com.example.dstapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.dstapp.R;

public class MinorPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain btn_back, or the listener call throws.
        setContentView(R.layout.activity_minor_policy);

        // 返回按钮点击事件
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
