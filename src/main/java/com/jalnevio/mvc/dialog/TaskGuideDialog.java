/*
 * Shows a full-screen popup that lists the knowledge entries for one task id, with a text filter
 * and clickable keyword tags. build() shows a loading view and requests the entries on a
 * background thread, passing a Handler that receives the response as message 199. A successful
 * response is copied into dataList. filterData() then picks matching rows into resultList, and
 * setData() rebuilds the list adapter and the tag row from them. The search field reruns this
 * filter on every change.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.WebActivity;
import com.jalnevio.mvc.adapter.GuideListViewAdapter;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.widget.tagview.OnTagClickListener;
import com.jalnevio.mvc.widget.tagview.Tag;
import com.jalnevio.mvc.widget.tagview.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskGuideDialog extends PopupWindow {
    private static final String TAG = "TaskGuideDialog";
    private Activity activity;
    private View view, ivClose, ivHelp;
    private View layLoading, layNoData;
    private ListView lvList;
    private TagView tagView;
    private EditText etSearch;
    private Window window;
    /**
     * Starts true, so the popup takes focus and responds to outside touches; a focusable
     * PopupWindow is what lets the search field receive keyboard input.
     */
    private boolean isOutside = true;
    private int taskId;
    private GuideListViewAdapter listViewAdapter;

    public TaskGuideDialog(Activity activity, int taskId) {
        this.activity = activity;
        this.taskId = taskId;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.popup_task_guide, null);
        setContentView(view);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        //设置窗口宽度为适配手机宽度
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.GrowFromRight);

        ivClose = view.findViewById(R.id.ivClose);
        layLoading = view.findViewById(R.id.layLoading);
        layNoData = view.findViewById(R.id.layNoData);
        lvList = view.findViewById(R.id.lvList);
        etSearch = view.findViewById(R.id.etSearch);
        tagView = view.findViewById(R.id.tagView);
        ivHelp = view.findViewById(R.id.ivHelp);

        final Animation operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        ivHelp.startAnimation(operatingAnim);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("Url", "https://docs.example/h-nd-107.html");
                intent.putExtra("Title", "什么是任务知识库？");
                // Opens the help page in WebActivity; the result goes to the host activity with
                // request code 103, not to this popup.
                activity.startActivityForResult(intent, 103);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke, including before data arrives; then dataList
                // is empty and the no-data view shows.
                filterData();
            }
        });
        tagView.setOnTagClickListener(new OnTagClickListener() {

            @Override
            public void onTagClick(int position, Tag tag) {
                // A tag's id is the row index in resultList set by setData(), so clicking a tag
                // scrolls to and highlights the row it came from, and the adapter receives the tag
                // text to mark.
                lvList.setSelection(tag.id);
                listViewAdapter.setSelectionStr(tag.text);
                listViewAdapter.setSelection(tag.id);
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        lvList.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("task_id", taskId);
                // Runs the request off the UI thread and passes the handler along for the
                // response.
                Api.getInstance().handleGetTaskBusinessLibrary(params, handler, activity);
            }
        }.start();
    }

    /**
     * dataList holds every entry from the last successful response. resultList is the filtered
     * subset on screen and is replaced by a new list on each filter.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private List<Map<String, Object>> dataList = new ArrayList<>();

    private void filterData() {
        // Plain substring match on title or content, not a regular expression; an empty search
        // matches every row, because any string contains "".
        String regex = etSearch.getText().toString();
        resultList = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if ((dataList.get(i).get("title").toString().contains(regex)) ||
                    (dataList.get(i).get("content").toString().contains(regex)))
                resultList.add(dataList.get(i));
        }
        setData();
    }

    private void setData() {
        // An empty result clears the tags and shows only the no-data view.
        if (resultList.isEmpty()) {
            tagView.removeAllTags();
            layNoData.setVisibility(View.VISIBLE);
            lvList.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
        } else {
            // A new adapter is built each time with the current search text, so it can mark
            // matches.
            listViewAdapter = new GuideListViewAdapter(activity, resultList, etSearch.getText().toString());
            lvList.setAdapter(listViewAdapter);
            layNoData.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);
            tagView.removeAllTags();
            for (int i = 0; i < resultList.size(); i++) {
                // key_words holds comma-separated words; "a,b" on row 2 adds two tags, both with
                // id 2, and an empty string adds none.
                String strKey = resultList.get(i).get("key_words").toString();
                if (strKey.length() > 0) {
                    String[] strKeys = strKey.split(",");
                    for (int j = 0; j < strKeys.length; j++) {
                        Tag tag1 = new Tag(strKeys[j]);
                        tag1.layoutBorderSize = 1;
                        tag1.tagTextSize = 12;
                        tag1.id = i;
                        tagView.addTag(tag1);
                    }
                }
            }
        }
    }

    /**
     * handleGetTaskBusinessLibrary
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int what = msg.what;
            switch (what) {
                // Only message 199 is handled. Code 10000 counts as success; any other code shows
                // the server's message in a toast.
                case 199:
                    ListResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // Cleared before refilling, so a second response replaces the entries
                        // instead of appending duplicates.
                        dataList.clear();
                        // Rows are numbered from 1 with two digits in response order, so the first
                        // row gets "01" and the twelfth "12". Filtered rows keep their original
                        // numbers.
                        int i = 1;
                        for (Map<String, Object> item : resultBean.getResult()) {
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("index", String.format("%02d", i));
                            temp.put("title", item.get("title"));
                            temp.put("content", item.get("content"));
                            temp.put("key_words", item.get("key_words"));
                            dataList.add(temp);
                            i++;
                        }
                        filterData();
                    } else {
                        Toasty.error(activity, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
            }
        }
    };

    public void build() {
        getData();
    }

    public TaskGuideDialog isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        return this;
    }

    public TaskGuideDialog popOutShadow(View parent) {
        // Dims the host window (alpha 0.5, dimAmount 0.6) and shows the popup at the top-end
        // corner; the dismiss listener restores alpha 1.0 and dimAmount 0.3 however the popup
        // closes.
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置背景颜色变暗
        lp.alpha = 0.5f;
        lp.dimAmount = 0.6f;
        window.setAttributes(lp);
        showAtLocation(parent, Gravity.TOP | Gravity.END, 0, 0);
        //添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 1.0f;
                lp.dimAmount = 0.3f;
                window.setAttributes(lp);
            }
        });
        return this;
    }

    public TaskGuideDialog dismissPopup() {
        // Restores the window before dismissing; the dismiss listener then sets the same values
        // again.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        this.dismiss();
        return this;
    }
}
