package com.jalnevio.mvc.widget.tagview;

/**
 * Told of a tap on a tag: its position in the TagView and the tag itself.
 */
public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
