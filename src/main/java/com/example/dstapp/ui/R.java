package com.example.dstapp.ui;

public class R {
    // 空类：本包内的资源需通过 com.example.dstapp.R 引用
}
