/*
 * Shows the membership agreement as fixed text, with a back control that closes the screen.
 */
package com.example.dstapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the membership service agreement (《会员服务协议》) as plain text.
 */
public class ProtocolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_protocol);

        TextView tvContent = findViewById(R.id.tv_protocol_content);
        tvContent.setText("会员服务协议\n\n"
                + "1. 会员档位：月会员 ¥28、年度会员 ¥98、终身会员 ¥298，通过支付宝支付。\n\n"
                + "2. 支付成功后，会员等级在服务器确认订单后生效，并按档位解锁对应的会员功能。\n\n"
                + "3. 已是年度或月会员的用户只可升级为终身会员；终身会员无需再次购买。\n\n"
                + "4. 首次开通后需绑定手机号和出生日期，用于保障会员权益。");
        // Finishing is the only way back this screen offers besides the system back.
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
    }
}
