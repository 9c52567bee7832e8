/*
 * Renders a list of maps as choice rows, each with an optional image, a title and an optional
 * check mark. getView reuses rows through a ViewHolder kept in the view tag and chooses how to
 * show each part from the runtime type of the map value. So callers control a row only through
 * what they put in its map, and getItem hands back that whole map.
 */
package com.jalnevio.mvc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalnevio.mvc.R;

import java.util.List;
import java.util.Map;

/**
 * 通用选择列表Adapter
 * 每项的键：ListItemImage（图片资源ID、图片网址或"#RRGGBB"颜色）、ListItemTitle（显示文字）、
 * ListItemId（选中后使用的值）、ListItemCheck（已选中时为勾选图片资源ID，未选中为null）
 */
public class CommonChoiceListViewAdapter extends BaseAdapter {

    /**
     * Used only for Glide loads of image strings.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    /**
     * 列表按引用持有，数据变化后notifyDataSetChanged即可
     */
    public CommonChoiceListViewAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * 返回该行的Map，供OnItemClickListener中getItemAtPosition使用
     */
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
        ViewHolder holder;
        // A row is inflated only when there is no recycled view; a recycled row gets its views
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_common_choice, parent, false);
            holder = new ViewHolder();
            holder.ivImage = convertView.findViewById(R.id.ivItemImage);
            holder.tvTitle = convertView.findViewById(R.id.tvItemTitle);
            holder.ivCheck = convertView.findViewById(R.id.ivItemCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> item = items.get(position);

        // A missing title shows as empty text instead of "null".
        Object title = item.get("ListItemTitle");
        holder.tvTitle.setText(title == null ? "" : title.toString());

        Object image = item.get("ListItemImage");
        // Checked in this order: an Integer is a drawable resource id, and a String starting with
        // "#" is parsed as a color (a malformed one such as "#12" makes parseColor throw). Any
        // other String is loaded by Glide, and anything else, null included, hides the image.
        // Every branch sets visibility, because a recycled row keeps the previous row's state.
        if (image instanceof Integer) {
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.ivImage.setImageResource((Integer) image);
        } else if (image instanceof String && ((String) image).startsWith("#")) {
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.ivImage.setImageDrawable(new ColorDrawable(Color.parseColor((String) image)));
        } else if (image instanceof String) {
            holder.ivImage.setVisibility(View.VISIBLE);
            Glide.with(context).load((String) image).into(holder.ivImage);
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }

        Object check = item.get("ListItemCheck");
        // Only an Integer shows the mark. Null or any other type hides it, which also clears a
        // mark left on a recycled row.
        if (check instanceof Integer) {
            holder.ivCheck.setVisibility(View.VISIBLE);
            holder.ivCheck.setImageResource((Integer) check);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Keeps the views found once per inflated row, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
        ImageView ivCheck;
    }
}
