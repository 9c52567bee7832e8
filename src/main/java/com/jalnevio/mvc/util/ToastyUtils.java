/*
 * Drawable and background helpers for toasts: loading a drawable by id with null on failure,
 * tinting the nine-patch toast frame resource to one color, and setting a view's background.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.jalnevio.mvc.R;

final class ToastyUtils {
    private ToastyUtils() {
    }

    static Drawable tint9PatchDrawableFrame(Context context, int color) {
        NinePatchDrawable toastDrawable = (NinePatchDrawable) getDrawable(context, R.mipmap.toast_frame);
        // SRC_IN keeps the frame's alpha shape and fills it with color alone.
        toastDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return toastDrawable;
    }

    static void setBackground(View view, Drawable drawable) {

        view.setBackground(drawable);

    }

    static Drawable getDrawable(Context context, int id) {
        try {
            return context.getDrawable(id);
        } catch (Exception e) {
            // Any lookup failure becomes null instead of an exception.
            return null;
        }
    }
}
