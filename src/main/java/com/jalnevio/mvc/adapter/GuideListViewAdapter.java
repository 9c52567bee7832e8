/*
 * Shows knowledge-base rows with an index, a title and content, marking text matches. searchStr is
 * fixed at construction and turns every occurrence red in every row. setSelection and
 * setSelectionStr choose one row and a word that gets a background color only inside that row, and
 * the row itself also gets a pale background. The setters only store values, so the caller calls
 * notifyDataSetChanged afterwards to redraw.
 */
package com.jalnevio.mvc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnevio.mvc.R;

import java.util.List;
import java.util.Map;

/**
 * 任务知识库列表Adapter
 * 每项的键：index（序号）、title（标题）、content（内容）
 * 标题和内容中与搜索文字相同的部分标红；点击关键词标签后，选中行的该关键词加底色
 */
public class GuideListViewAdapter extends BaseAdapter {

    private static final int COLOR_SEARCH = Color.RED;
    /**
     * Background behind the selected word, applied only within the selected row.
     */
    private static final int COLOR_SELECTION_TEXT = Color.parseColor("#FFE082");
    /**
     * Background for the whole selected row.
     */
    private static final int COLOR_SELECTION_ROW = Color.parseColor("#FFF8E1");

    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    private String searchStr;
    private String selectionStr = "";
    /**
     * -1 matches no position, so no row starts selected.
     */
    private int selection = -1;

    public GuideListViewAdapter(Context context, List<Map<String, Object>> items, String searchStr) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // Null becomes "", so highlight can test isEmpty without a null check.
        this.searchStr = searchStr == null ? "" : searchStr;
    }

    /**
     * 设置选中的关键词
     */
    public void setSelectionStr(String selectionStr) {
        this.selectionStr = selectionStr == null ? "" : selectionStr;
    }

    /**
     * 设置选中的行
     */
    public void setSelection(int selection) {
        this.selection = selection;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_guide_list, parent, false);
            holder = new ViewHolder();
            holder.tvIndex = convertView.findViewById(R.id.tvGuideIndex);
            holder.tvTitle = convertView.findViewById(R.id.tvGuideTitle);
            holder.tvContent = convertView.findViewById(R.id.tvGuideContent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> item = items.get(position);
        // Recomputed for each position, so a recycled view loses the selection styling when it
        // shows a different row.
        boolean selected = position == selection;

        holder.tvIndex.setText(toText(item.get("index")));
        holder.tvTitle.setText(highlight(toText(item.get("title")), selected));
        holder.tvContent.setText(highlight(toText(item.get("content")), selected));
        // The background is set in both cases, so a recycled row that was selected goes back to
        // transparent.
        convertView.setBackgroundColor(selected ? COLOR_SELECTION_ROW : Color.TRANSPARENT);
        return convertView;
    }

    private static String toText(Object value) {
        // Missing values show as empty text rather than "null".
        return value == null ? "" : value.toString();
    }

    private SpannableString highlight(String text, boolean selected) {
        SpannableString span = new SpannableString(text);
        // An empty search string is skipped because indexOf("") returns the start index, and
        // stepping by a length of 0 would find the same index forever.
        if (!searchStr.isEmpty()) {
            // Matches are found left to right without overlap, because each search starts at the
            // end of the last match. For example, "aaa" searched for "aa" marks only characters 0
            // to 2.
            for (int i = text.indexOf(searchStr); i >= 0; i = text.indexOf(searchStr, i + searchStr.length())) {
                span.setSpan(new ForegroundColorSpan(COLOR_SEARCH), i, i + searchStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Background spans are added on top of the red spans, so a word that matches both shows
        // red text on the highlight color.
        if (selected && !selectionStr.isEmpty()) {
            for (int i = text.indexOf(selectionStr); i >= 0; i = text.indexOf(selectionStr, i + selectionStr.length())) {
                span.setSpan(new BackgroundColorSpan(COLOR_SELECTION_TEXT), i, i + selectionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    private static class ViewHolder {
        TextView tvIndex;
        TextView tvTitle;
        TextView tvContent;
    }
}
