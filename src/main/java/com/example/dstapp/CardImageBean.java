/*
 * Holds one card image's file path, set in the constructor and read only through getImagePath.
 */
package com.example.dstapp;

public class CardImageBean {
    // 图片文件的绝对路径
    private String imagePath;

    public CardImageBean(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
