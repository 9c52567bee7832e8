/*
 * Loads a list of tags from the server and shows it in a RecyclerView, with a radio group that
 * switches between two request modes and a tap on any row opening an edit screen. Each load sends
 * the network call from a new thread, and the reply comes back through the Handler, which rebuilds
 * dataList and calls setupRecyclerView to show a fresh adapter or the empty view. The static
 * selectedItem is set by the adapter when a row is tapped, so the list scrolls back to that row
 * after a reload. The initial load and pull-to-refresh reset it to 0. A result from either
 * launched screen whose extras carry "DataChanged" equal to "Y" triggers a full reload with the
 * loading dialog.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsManageActivity extends AppCompatActivity {
    private static final String TAG = "TagsManageActivity";
    private LoadingDialog progressDialog;

    private ImageView ivRight;
    private View layRight;
    private RadioGroup rgType;
    private RecyclerView recyclerView;
    private RefreshLayout mRefreshLayout;
    private SimpleItemRecyclerViewAdapter adapter;
    private View layNoData;
    private View layLoading;

    /**
     * Request mode: 1 asks for default, non-customer tags and shows the intention column. Any
     * other value (the radio group sets 2) asks for non-default customer tags and hides that
     * column.
     */
    private int type = 1;
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Static so the static nested adapter can write the tapped row index here. setupRecyclerView
     * reads it back to pick the scroll position.
     */
    private static int selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_manage);

        initView();
        initEvent();

        // Reset before the first load so the list starts at the top.
        selectedItem = 0;
        loadData(true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tool_tags);
        rgType = findViewById(R.id.rgType);
        layRight = findViewById(R.id.layRight);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // The rotating animation starts on the tip icon even when its container below stays
        // hidden.
        Animation ra = AnimationUtils.loadAnimation(this,R.anim.rotate);
        ivRight.startAnimation(ra);
        // The help button and the tvOther label are made visible only when UserData.getShowHelp
        // returns true. Otherwise they keep the visibility set in the layout.
        if (UserData.getShowHelp(this)) {
            layRight.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
        }

        recyclerView = findViewById(R.id.tags_item_list);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this,RecyclerView.VERTICAL,false));
        registerForContextMenu(recyclerView);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tvOtherTags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch goes ahead only when Common.isNotFastDoubleClick returns true.
                // onActivityResult ignores request code 607, so only the returned extras decide
                // whether to reload.
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(TagsManageActivity.this, OtherTagsManageActivity.class);
                    startActivityForResult(intent, 607);
                }
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(TagsManageActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_tags_manage);
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle","如何设置客户为“有意向”？");
                    intent.putExtra("WebUrl","https://m.app.example/h-nd-63.html");
                    startActivity(intent);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh scrolls back to the top and reloads without the blocking dialog.
                // setupRecyclerView stops the refresh indicator once the reply arrives.
                selectedItem = 0;
                loadData(false);
            }
        });

        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching mode reloads but keeps selectedItem, so the new list scrolls to the
                // row index last tapped in the other mode.
                switch (checkedId) {
                    case R.id.rdTypeCall:
                        type = 1;
                        loadData(false);
                        break;
                    case R.id.rdTypeWilling:
                        type = 2;
                        loadData(false);
                        break;
                }
            }
        });
    }

    /**
     * When isNewLoad is true, a non-cancellable dialog is shown, which the Handler dismisses on
     * any reply. Every call hides the list and the empty view and shows the loading layout until
     * setupRecyclerView runs.
     */
    private void loadData (boolean isNewLoad) {
        if (isNewLoad) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // The request runs off the main thread. The Api call is handed the Handler below, which
        // reacts to message codes 233, 999 and 998.
        new Thread() {
            public void run() {
                Map<String, Object> dataPost = new HashMap<>();
                // type is read on the worker thread when it runs, so it uses the mode current at
                // that moment. Type 1 sends isDefault=true and isCustomer=false, and any other
                // type sends the reverse.
                if (type == 1) {
                    dataPost.put("isDefault",true);
                    dataPost.put("isCustomer", false);
                } else {
                    dataPost.put("isDefault",false);
                    dataPost.put("isCustomer", true);
                }
                Api.getInstance().handleListTag(dataPost, handler, TagsManageActivity.this);
            }
        }.start();
    }

    /**
     * requestCode and resultCode are not checked, so results from the other-tags screen (607) and
     * the edit screen (504) are handled the same way. A reload with the dialog happens only when
     * the extras hold "DataChanged" equal to "Y".
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle bundle = Common.getIntentExtras(data);
        if (bundle != null) {
            String vOtherResult = bundle.getString("DataChanged");
            if ( vOtherResult.equals("Y"))
                loadData(true);
        }
    }

    /**
     * Built without an explicit Looper while the activity is being constructed, so messages are
     * handled on the main thread, where touching views is allowed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed for every message code. After a refresh or mode switch it
            // may already have been dismissed by an earlier reply.
            if ( progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 233) {
                String val = data.getString("result");
                ListResultBean res = JSONObject.parseObject(val, ListResultBean.class);
                // Code 10000 means success. Each tag is copied into a new map holding only the
                // five keys the adapter reads. Any other code shows the server's message and falls
                // through to an empty list, which shows the no-data view.
                if ( res.getCode() == 10000 ) {
                    dataList.clear();
                    List<Map> listTag = res.getResult();
                    for (Map m : listTag) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("tagName", m.get("tagName"));
                        map.put("tagColor", m.get("tagColor"));
                        map.put("tagIsHide", m.get("tagIsHide"));
                        map.put("tagIsWilling", m.get("tagIsWilling"));
                        map.put("tagId", m.get("tagId"));
                        dataList.add(map);
                    }
                    setupRecyclerView();
                } else {
                    Toasty.error(TagsManageActivity.this, res.getMessage(), Toast.LENGTH_LONG,true).show();
                    dataList.clear();
                    setupRecyclerView();
                }
            } else if (msg.what == 999) {
                Toasty.error(TagsManageActivity.this, "连接失败！",Toast.LENGTH_LONG,true).show();
                dataList.clear();
                setupRecyclerView();
            } else if (msg.what == 998) {
                Toasty.error(TagsManageActivity.this, "连接超时！",Toast.LENGTH_LONG,true).show();
                dataList.clear();
                setupRecyclerView();
            }
        }
    };

    private void setupRecyclerView() {
        // Called on every outcome, so the pull-to-refresh indicator always stops whether or not
        // data arrived.
        mRefreshLayout.finishRefresh();
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
        } else {
            // A new adapter is built on each load, capturing the current selectedItem and type.
            // Example: if row 3 was tapped before an edit returned "Y", the reload scrolls to
            // position 3 with offset 0.
            adapter = new SimpleItemRecyclerViewAdapter(this, dataList, selectedItem, type);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(selectedItem, 0);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Binds each tag map to a row and, on tap, records the row as selected and opens
     * TagsEditActivity. It holds the activity's own dataList rather than a copy, so clearing that
     * list in the Handler empties this adapter's data too.
     */
    private static class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private final List<Map<String, Object>> mValues;
        private final Activity mParent;
        private int selectedIndex;
        private int type;

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> items, int selIndex,
                                      int type) {
            mValues = items;
            mParent = parent;
            selectedIndex = selIndex;
            this.type = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tags_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvTagsName.setText((String) mValues.get(position).get("tagName"));

            // Each row map must hold boolean tagIsHide and tagIsWilling values and a tagColor
            // string that Color.parseColor accepts (for example "#FF0000"). Otherwise the unboxing
            // cast or the parse throws during binding.
            boolean vTagsIsHide = (boolean) mValues.get(position).get("tagIsHide");
            boolean vTagsIsWilling = (boolean) mValues.get(position).get("tagIsWilling");
            String vTagsColor = (String) mValues.get(position).get("tagColor");

            if (vTagsIsHide) {
                holder.tvTagsShow.setText("隐藏");
            } else {
                holder.tvTagsShow.setText("显示");
            }

            // The intention label is shown only in mode 1. It is red when the tag has an intention
            // and in the assistant text colour otherwise.
            if (type == 1) {
                holder.tvTagsWilling.setVisibility(View.VISIBLE);
                if (vTagsIsWilling) {
                    holder.tvTagsWilling.setText("有意向");
                    holder.tvTagsWilling.setTextColor(mParent.getResources().getColor(R.color.redPrimaryLight));
                } else {
                    holder.tvTagsWilling.setText("无意向");
                    holder.tvTagsWilling.setTextColor(mParent.getResources().getColor(R.color.colorTextAssistant));

                }
            } else {
                holder.tvTagsWilling.setVisibility(View.GONE);
            }

            // The colour swatch is a rounded rectangle filled with the tag's colour, with a 16dp
            // corner radius converted to pixels for the current screen density.
            GradientDrawable myGrad = new GradientDrawable();
            myGrad.setColor(Color.parseColor(vTagsColor));
            myGrad.setCornerRadius(Common.getPixelsFromDp(mParent, 16));
            holder.ivTagsColor.setBackground(myGrad);

            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        // Notifying both the previously selected and the newly tapped positions
                        // rebinds those two rows. Copying position into the static selectedItem
                        // makes the next reload scroll back here. position is the value captured
                        // when this row was bound.
                        notifyItemChanged(selectedIndex);
                        selectedIndex = position;
                        selectedItem = selectedIndex;
                        notifyItemChanged(selectedIndex);
                        // tagId must have been parsed as an Integer, or this cast throws.
                        int vTagsId = (int) mValues.get(position).get("tagId");
                        String vTagsName = (String) mValues.get(position).get("tagName");
                        boolean vTagsIsHide = (boolean) mValues.get(position).get("tagIsHide");
                        boolean vTagsIsWilling = (boolean) mValues.get(position).get("tagIsWilling");

                        Context context = v.getContext();
                        Intent intent = new Intent(context, TagsEditActivity.class);
                        intent.putExtra("TagsId", vTagsId);
                        intent.putExtra("TagsName", vTagsName);
                        intent.putExtra("isHide", vTagsIsHide);
                        intent.putExtra("isWilling", vTagsIsWilling);
                        intent.putExtra("type", type);
                        // Started through mParent, so the result is delivered to
                        // TagsManageActivity.onActivityResult, which reloads when the edit screen
                        // reports a change.
                        mParent.startActivityForResult(intent, 504);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Caches the four row views once per inflated row, so binding does not repeat the
         * findViewById lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTagsName;
            final TextView tvTagsShow;
            final TextView tvTagsWilling;
            final CircleImageView ivTagsColor;

            ViewHolder(View view) {
                super(view);
                tvTagsName = (TextView) view.findViewById(R.id.tvTagsName);
                tvTagsShow = (TextView) view.findViewById(R.id.tvTagsShow);
                tvTagsWilling = (TextView) view.findViewById(R.id.tvTagsWilling);
                ivTagsColor = (CircleImageView) view.findViewById(R.id.ivTagsColor);
            }
        }
    }
}
