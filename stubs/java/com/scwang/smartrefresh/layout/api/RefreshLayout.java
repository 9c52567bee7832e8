/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.api.RefreshLayout), not
 * served by any registry here: only the members this app calls. The view is SmartRefreshLayout.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setRefreshHeader(RefreshHeader header);

    /** Primary (background) and accent colours of the header, as colour resource ids. */
    RefreshLayout setPrimaryColorsId(int... primaryColorId);

    /** Whether the content moves down with the header while pulling. */
    RefreshLayout setEnableHeaderTranslationContent(boolean enabled);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Sets the load-more listener and turns loading more on. */
    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();

    /** Ends loading more and marks that there is nothing more to load. */
    RefreshLayout finishLoadMoreWithNoMoreData();

    /** Allows loading more again after finishLoadMoreWithNoMoreData. */
    RefreshLayout resetNoMoreData();
}
