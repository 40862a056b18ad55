package com.example.dstapp;

/**
 * 沿用 MyWidgetProvider 的全部逻辑。
 */
public class MyWidgetLargeProvider extends MyWidgetProvider {
}
