/*
 * Bottom-anchored menu dialog. A Builder collects an optional cancel button and an array of item
 * labels with one shared click listener, and create() builds a dialog at the bottom of the screen.
 * Items go into a RecyclerView through the nested adapter. Each row reports its position to the
 * listener and then dismisses the dialog. The cancel row is hidden when no text was given.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.mvc.R;

/**
 * 底部弹出菜单的对话框
 */
public class MenuDialog extends AppCompatDialog {

    private static final String TAG = "MenuDialog";

    public MenuDialog(Context context) {
        super(context);
    }

    public MenuDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * Kept as a field so the click closures built in create() and the adapter all refer to the
         * dialog they close.
         */
        private MenuDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        private String cancelButtonText;
        private DialogInterface.OnClickListener cancelButtonClickListener;

        /**
         * Set the Cancel button resource and listener
         *
         * @param cancelButtonText
         * @return
         */
        public Builder setCancelButton(int cancelButtonText,
                                       DialogInterface.OnClickListener listener) {
            this.cancelButtonText = (String) context
                    .getText(cancelButtonText);
            this.cancelButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Cancel button text and listener
         *
         * @param cancelButtonText
         * @param listener
         * @return
         */
        public Builder setCancelButton(String cancelButtonText,
                                       DialogInterface.OnClickListener listener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelButtonClickListener = listener;
            return this;
        }

        private String[] items;
        private DialogInterface.OnClickListener itemClickListener;

        /**
         * Set the Input Item
         *
         * @param items
         * @return
         */
        public Builder setItems(String[] items,
                                DialogInterface.OnClickListener itemClickListener) {
            this.items = items;
            this.itemClickListener = itemClickListener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public MenuDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new MenuDialog(context, R.style.MessageDialog);
            dialog.setContentView(R.layout.dialog_menu);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            // Touching outside closes the dialog without calling the cancel button listener.
            dialog.setCanceledOnTouchOutside(true);
            View view = inflater.inflate(R.layout.dialog_menu, null);
            if (cancelButtonText != null) {
                ((TextView) view.findViewById(R.id.tvMenuCancel))
                        .setText(cancelButtonText);
                if (cancelButtonClickListener != null) {
                    (view.findViewById(R.id.tvMenuCancel))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The cancel listener receives BUTTON_POSITIVE as its which
                                    // argument, and then the dialog is dismissed. If text is set
                                    // but no listener is given, the row shows but has no click
                                    // handler.
                                    cancelButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                // no cancel button text, hide the button
                (view.findViewById(R.id.tvMenuCancel)).setVisibility(View.GONE);
            }
            // With a null or empty array the list is never given an adapter, so only the cancel
            // row can show.
            if (items != null && items.length > 0) {
                RecyclerView rvMenuList = view.findViewById(R.id.rvMenuList);
                rvMenuList.setLayoutManager(new LinearLayoutManager(context));
                rvMenuList.setAdapter(new SimpleItemRecyclerViewAdapter(context, dialog, items, itemClickListener));
            }
            dialog.setContentView(view);
            return dialog;
        }

        public static class SimpleItemRecyclerViewAdapter
                extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

            private final String[] mValues;
            private final Context mContext;
            private final Dialog mDialog;
            private final DialogInterface.OnClickListener mitemClickListener;

            SimpleItemRecyclerViewAdapter(Context context, Dialog dialog, String[] items, DialogInterface.OnClickListener listener) {
                mValues = items;
                mContext = context;
                mDialog = dialog;
                mitemClickListener = listener;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_menu, parent, false);
                return new ViewHolder(view);
            }

            /**
             * Holds the label and the divider view of one row inflated from item_menu.
             */
            class ViewHolder extends RecyclerView.ViewHolder {
                final TextView mTextView;
                final View mView;

                ViewHolder(View view) {
                    super(view);
                    mTextView = (TextView) view.findViewById(R.id.tvMenuName);
                    mView = view.findViewById(R.id.vMenuLine);
                }
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                // A row's divider marks the gap below it. With three items, rows 0 and 1 show it
                // and row 2 hides it. A single item hides it as well.
                holder.mTextView.setText(mValues[position]);
                //设置分隔线：只有一条时不显示
                if(position == 0) {
                    if(getItemCount() == 1){
                        holder.mView.setVisibility(View.GONE);
                    } else {
                        holder.mView.setVisibility(View.VISIBLE);
                    }
                } else if(position == getItemCount() - 1){
                    //末条不需要显示线条
                    holder.mView.setVisibility(View.GONE);
                } else {
                    holder.mView.setVisibility(View.VISIBLE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured at bind time and passed as the listener's which
                        // argument, so tapping the second label passes 1. The dialog is dismissed
                        // after the listener returns.
                        mitemClickListener.onClick(mDialog, position);
                        mDialog.dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count is the array length. create() builds this adapter only for a non-empty
                // array.
                return mValues.length;
            }
        }
    }

}
