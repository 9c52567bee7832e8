package com.jalnevio.mvc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.dialog.DateDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 通用选择器
 * Choosers that write the user's pick into TextViews. List items are maps with the keys
 * ListItemImage (a drawable resource id, an image URL or a "#RRGGBB" colour), ListItemTitle (the
 * text shown) and ListItemId (the value). Picking an item writes its title into the title view
 * and its id (as text) into the id view, so TextWatchers on the id view react to the pick.
 */
public class Control {

    private static final String KEY_IMAGE = "ListItemImage";
    private static final String KEY_TITLE = "ListItemTitle";
    private static final String KEY_ID = "ListItemId";

    /**
     * Single choice; writes the title into titleView and the id into idView.
     */
    public static void DataChoice(Context context, List<Map<String, Object>> items,
                                  TextView titleView, TextView idView, String prompt) {
        DataChoice(context, items, titleView, idView, prompt, false, true, false);
    }

    /**
     * Single choice with large item images (used for SIM / operator logos).
     */
    public static void DataChoice(Context context, List<Map<String, Object>> items,
                                  TextView titleView, TextView idView, String prompt, boolean largeImage) {
        DataChoice(context, items, titleView, idView, prompt, largeImage, true, false);
    }

    /**
     * Single choice that only writes the picked title into target.
     */
    public static void DataChoice(Context context, List<Map<String, Object>> items,
                                  TextView target, String prompt) {
        DataChoice(context, items, target, null, prompt, false, true, false);
    }

    /**
     * Single choice.
     *
     * @param largeImage show item images at 40dp instead of 24dp
     * @param showImage  show each item's ListItemImage; false lists the titles only
     * @param canClear   add a "清除" button that empties both views (for optional fields and
     *                   filters, where empty means "none")
     */
    public static void DataChoice(Context context, final List<Map<String, Object>> items,
                                  final TextView titleView, final TextView idView, String prompt,
                                  boolean largeImage, boolean showImage, boolean canClear) {
        ListView listView = new ListView(context);
        listView.setAdapter(new ChoiceAdapter(context, items, showImage, largeImage));

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(prompt)
                .setView(listView)
                .setNegativeButton(R.string.dialog_cancel, null);
        if (canClear) {
            builder.setNeutralButton(R.string.choice_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    titleView.setText("");
                    if (idView != null) {
                        idView.setText("");
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = items.get(position);
                titleView.setText(text(item.get(KEY_TITLE)));
                if (idView != null) {
                    idView.setText(text(item.get(KEY_ID)));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Multiple choice over the item titles. The titles already in target (comma separated) start
     * checked; on confirm the checked titles are written back joined by ",".
     */
    public static void MultiChoice(Context context, List<Map<String, Object>> items,
                                   final TextView target, String title) {
        final String[] titles = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        List<String> current = Arrays.asList(target.getText().toString().split(","));
        for (int i = 0; i < items.size(); i++) {
            titles[i] = text(items.get(i).get(KEY_TITLE));
            checked[i] = current.contains(titles[i]);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < titles.length; i++) {
                            if (checked[i]) {
                                chosen.add(titles[i]);
                            }
                        }
                        target.setText(Common.listToString(chosen, ","));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Date choice (year, month, day wheels); writes "yyyy-MM-dd" into target. Starts at the date
     * already in target, or today.
     */
    public static void DateChoice(Activity activity, final TextView target, String title) {
        Calendar calendar = Calendar.getInstance();
        String value = target.getText().toString().trim();
        if (value.length() >= 8) {
            Calendar parsed = Common.getCalendarFromString(value);
            if (parsed.get(Calendar.YEAR) != 1970) {
                calendar = parsed;
            }
        }
        DateDialog dateDialog = new DateDialog(activity, calendar, 2);
        dateDialog.setTitleText(title);
        dateDialog.setSubmitListener(new DateDialog.SubmitListener() {
            @Override
            public void onSubmitClick(String time) {
                // time is "yyyy-MM-dd HH:mm:ss"; only the date part is kept.
                target.setText(time.substring(0, 10));
            }
        });
        dateDialog.build();
        dateDialog.popOutShadow(target, calendar);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Rows of image + title for DataChoice.
     */
    private static class ChoiceAdapter extends BaseAdapter {
        private final Context context;
        private final List<Map<String, Object>> items;
        private final boolean showImage;
        private final int imageSize;
        private final int padding;

        ChoiceAdapter(Context context, List<Map<String, Object>> items, boolean showImage, boolean largeImage) {
            this.context = context;
            this.items = items;
            this.showImage = showImage;
            this.imageSize = dp(context, largeImage ? 40 : 24);
            this.padding = dp(context, 16);
        }

        private static int dp(Context context, float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            ImageView image;
            TextView title;
            if (convertView == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(context, 48));
                row.setPadding(padding, dp(context, 8), padding, dp(context, 8));
                image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
                lp.rightMargin = dp(context, 12);
                row.addView(image, lp);
                title = new TextView(context);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                title.setTextColor(0xFF333333);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                row = (LinearLayout) convertView;
                image = (ImageView) row.getChildAt(0);
                title = (TextView) row.getChildAt(1);
            }

            Map<String, Object> item = items.get(position);
            title.setText(text(item.get(KEY_TITLE)));
            Object img = item.get(KEY_IMAGE);
            Glide.with(context).clear(image);
            image.setImageDrawable(null);
            if (!showImage || img == null) {
                image.setVisibility(View.GONE);
            } else if (img instanceof Integer) {
                image.setVisibility(View.VISIBLE);
                image.setImageResource((Integer) img);
            } else if (img.toString().startsWith("#")) {
                // A tag colour: shown as a round dot.
                image.setVisibility(View.VISIBLE);
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                try {
                    dot.setColor(Color.parseColor(img.toString()));
                } catch (IllegalArgumentException e) {
                    dot.setColor(Color.GRAY);
                }
                image.setImageDrawable(dot);
            } else {
                image.setVisibility(View.VISIBLE);
                Glide.with(context).load(img.toString()).circleCrop().into(image);
            }
            return row;
        }
    }
}
