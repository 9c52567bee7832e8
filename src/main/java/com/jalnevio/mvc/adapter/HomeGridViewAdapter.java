/*
 * Binds the home-menu grid, one cell per map in the list, each showing a name and an icon. Each
 * map must hold two int resource ids: "ItemName" for a string and "ItemImage" for a drawable. The
 * inflater is created on the first getView call, and recycled cells are refilled in place.
 */
package com.jalnevio.mvc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevio.mvc.R;

import java.util.List;
import java.util.Map;

/**
 * 首页菜单Adapter
 *
 */

public class HomeGridViewAdapter extends BaseAdapter {

    private final String TAG = getClass().toString();

    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> items;

    public HomeGridViewAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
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
        // Ids are plain positions, so they shift whenever the list is reordered or shrinks.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_home_grid, null);

        // If a key is missing or holds a non-int, the exception is caught and the cell is returned
        // with whatever it showed before.
        try {
            TextView tvName = convertView
                    .findViewById(R.id.tvName);
            // The int cast picks setText(int), which resolves the value as a string resource id
            // rather than printing the number.
            tvName.setText(((int) items.get(position).get("ItemName")));
            ImageView ivIcon = convertView
                    .findViewById(R.id.ivIcon);
            ivIcon.setImageResource((int) items.get(position).get("ItemImage"));
        } catch (Exception e) {
        }

        return convertView;
    }
}
