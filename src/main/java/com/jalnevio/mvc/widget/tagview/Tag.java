package com.jalnevio.mvc.widget.tagview;

/**
 * One tag shown by TagView. id is free for the caller (TaskGuideDialog keeps the row index of the
 * entry the keyword belongs to). Sizes: tagTextSize in sp, layoutBorderSize in dp.
 */
public class Tag {
    public int id;
    public String text;
    public float tagTextSize = 14;
    public float layoutBorderSize = 0;

    public Tag(String text) {
        this.text = text;
    }
}
