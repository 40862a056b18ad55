/*
 * Shows a placeholder page: a centred 20sp dark grey message built in code, with no layout file.
 */
package com.example.dstapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CardZhutiFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        textView.setText("定期持续更新中.....敬请期待");
        textView.setTextSize(20);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setGravity(android.view.Gravity.CENTER);
        // MATCH_PARENT in both directions makes the view fill the page, so the centre gravity
        // places the text in the middle of the whole page.
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return textView;
    }
}
