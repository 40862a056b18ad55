package com.example.dstapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.example.dstapp.MainActivity;
import com.example.dstapp.util.AgreementPrefs;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.example.dstapp.R.layout.activity_splash);

        // After 800 ms, route by the stored agreement flag to the main screen or the agreement
        // screen, then finish so Back cannot return here. onDestroy cancels it, so a screen left
        // or recreated within the delay opens nothing itself.
        handler.postDelayed(() -> {
            if (AgreementPrefs.hasAgreed(this)) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, UserAgreementActivity.class));
            }
            finish();
        }, 800);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
