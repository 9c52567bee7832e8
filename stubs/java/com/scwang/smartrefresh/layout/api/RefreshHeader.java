/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.api.RefreshHeader), not
 * served by any registry here: the header type RefreshLayout.setRefreshHeader takes.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    /** The view shown above the content while refreshing. */
    View getView();

    /** Colours passed on by RefreshLayout.setPrimaryColorsId: primary first, then accent. */
    void setPrimaryColors(int... colors);
}
