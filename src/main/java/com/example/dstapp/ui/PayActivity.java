/*
 * Shows the payment screen by putting a PayFragment into its container.
 */
package com.example.dstapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.dstapp.PayFragment;

public class PayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.example.dstapp.R.layout.activity_pay);

        // Skipped after recreation, when the fragment manager already restores the fragment it
        // held.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(com.example.dstapp.R.id.pay_container, new PayFragment())
                    .commit();
        }
    }
}
