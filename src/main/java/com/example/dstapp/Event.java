/*
 * Holds one event's id, theme, sub theme, big text and image path. HomeAdapter shows the theme and
 * sub theme, parses the sub theme as a yyyy-MM-dd date for its countdown, and loads the image path
 * when it is not empty.
 */
package com.example.dstapp;

public class Event {
    private int id;
    private String theme;
    private String subTheme;
    private String bigText;
    private String imagePath;

    public Event(int id, String theme, String subTheme, String bigText, String imagePath) {
        this.id = id;
        this.theme = theme;
        this.subTheme = subTheme;
        this.bigText = bigText;
        this.imagePath = imagePath;
    }

    // 不带 id 的构造函数（默认 id 为 -1）
    public Event(String theme, String subTheme, String bigText, String imagePath) {
        // -1 marks an event that has no id yet, and setId can assign one later.
        this(-1, theme, subTheme, bigText, imagePath);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTheme() { return theme; }
    public String getSubTheme() { return subTheme; }
    public String getBigText() { return bigText; }
    public String getImagePath() { return imagePath; }
}
