/*
 * Stand-in for NewbieGuide (com.app.hubert.guide.model.HighLight), not served by any registry
 * here: a view left undimmed by the guide, in one of the shapes this app uses.
 */
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

public class HighLight {

    public enum Shape {
        CIRCLE, RECTANGLE, OVAL
    }

    private final View view;
    private final Shape shape;

    HighLight(View view, Shape shape) {
        this.view = view;
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    /** The view's bounds in the coordinates of the guide's overlay, or null without a view. */
    public RectF getRectF(View overlay) {
        if (view == null) return null;
        int[] viewLoc = new int[2];
        int[] overlayLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        overlay.getLocationInWindow(overlayLoc);
        float left = viewLoc[0] - overlayLoc[0];
        float top = viewLoc[1] - overlayLoc[1];
        return new RectF(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
