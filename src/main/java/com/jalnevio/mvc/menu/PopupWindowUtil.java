/*
 * Base for popup menus tied to an anchor view. The constructor sets up a focusable popup that
 * closes on an outside touch, then calls the subclass's onCreate for the content. The two show
 * methods place that content relative to the anchor. Both first measure the content with no size
 * limit, because the popup has not been laid out yet and its size is needed for the offsets.
 */
package com.jalnevio.mvc.menu;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 依附于某个控件（anchor）弹出的菜单基类
 * 构造时调用onCreate，子类在其中填充布局并setContentView；此时子类自己的字段还未赋值
 */
public abstract class PopupWindowUtil extends PopupWindow {

    protected View anchor;

    public PopupWindowUtil(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        // 有背景时点击外部才能关闭；子类可在onCreate中设置自己的背景
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onCreate();
    }

    /**
     * 填充菜单布局并调用setContentView
     */
    protected abstract void onCreate();

    /**
     * 下拉菜单：显示在anchor下方，右边缘与anchor右边缘对齐（下方空间不足时显示在上方）
     */
    public void showLikePopDownMenu() {
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A negative offset shifts the popup left. For example, a 100 px anchor and a 300 px menu
        // give -200, which lines up their right edges.
        int xOff = anchor.getWidth() - content.getMeasuredWidth();
        showAsDropDown(anchor, xOff, 0);
    }

    /**
     * 快捷操作面板：水平居中于anchor，上方空间足够时显示在anchor上方，否则显示在下方
     */
    public void showLikeQuickAction() {
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popWidth = content.getMeasuredWidth();
        int popHeight = content.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int x = anchorRect.centerX() - popWidth / 2;
        // The right edge is clamped first and the left edge second, so a popup wider than the
        // screen starts at x 0.
        if (x + popWidth > screenWidth) x = screenWidth - popWidth;
        if (x < 0) x = 0;

        int y;
        // Above is used when the popup fits over the anchor, or when there is more room above than
        // below even if it does not fit; y is then clamped at 0. Example: anchor top 900, bottom
        // 980 and a 400 px popup give y 500.
        if (anchorRect.top >= popHeight || anchorRect.top > screenHeight - anchorRect.bottom) {
            y = Math.max(anchorRect.top - popHeight, 0);
        } else {
            y = anchorRect.bottom;
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
