/*
 * Builds a Dialog from the dialog_custom layout: a header row with a title and a close icon, and a
 * FrameLayout that hosts the caller's view. The Builder only records the title, content view,
 * height and close flag, and create() reads them in one pass, so setters called after create() do
 * not change that dialog. The window is set to 85% of the screen width and wraps its height.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnevio.mvc.R;

/**
 * 自定义内容对话框
 * A dialog around a caller's view: an optional title, an optional close button and the view
 * below. setListHight fixes the content height (in px) so a long list scrolls inside it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private View contentView;
        private int listHeight = 0;
        private boolean showClose = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * Content height in pixels; 0 (the default) wraps the content.
         */
        public Builder setListHight(int height) {
            this.listHeight = height;
            return this;
        }

        public Builder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.MessageDialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

            TextView tvTitle = layout.findViewById(R.id.tvCustomTitle);
            View ivClose = layout.findViewById(R.id.ivCustomClose);
            // The header is hidden only when there is neither a title nor a close button. A title
            // without a close button still shows it.
            if (title == null && !showClose) {
                layout.findViewById(R.id.layCustomHead).setVisibility(View.GONE);
            }
            tvTitle.setText(title == null ? "" : title);
            ivClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            FrameLayout layContent = layout.findViewById(R.id.layCustomContent);
            if (contentView != null) {
                // A view can have only one parent, so a view still attached elsewhere, such as one
                // reused from an earlier dialog, is detached first. Otherwise addView throws
                // IllegalStateException.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                // With a fixed height the content fills the fixed-size frame, so a long list
                // scrolls inside it. With listHeight 0 the content wraps its own height.
                layContent.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        listHeight > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (listHeight > 0) {
                layContent.getLayoutParams().height = listHeight;
            }

            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            if (window != null) {
                // For example, a screen 1080 px wide gives a dialog 918 px wide.
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
