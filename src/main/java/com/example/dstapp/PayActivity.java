/*
 * Hosts a PayFragment in the pay_container of activity_pay, swapping in a fresh instance with
 * replace on every onCreate.
 */
package com.example.dstapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.pay_container, new PayFragment()) // 加载 PayFragment
                .commit();
    }
}
