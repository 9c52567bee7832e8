/*
 * Shows one customer's history entries as a list, with copy, detail and delete actions on each
 * row. loadData shows the loading view and fetches the list on a background thread through Api,
 * which reports back by message to handler. handler turns each server map into a row map and calls
 * setupRecyclerView, which switches between the no-data view and a freshly built adapter. Detail
 * taps open a call record screen or a web page depending on the row type. Deletes go through a
 * confirmation dialog, a second background call and handler2, which reloads the list. The
 * read-only and refresh flags come from the CustomerViewModel shared with the activity.
 */
package com.jalnevio.mvc.ui.customer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.RecordDetailActivity;
import com.jalnevio.mvc.WebActivity;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class CustomerProcessFragment extends BaseLazyFragment {

    private static final String TAG = "CustomerProcessFragment";

    /**
     * Per instance, holding the activity-scoped ViewModel of this fragment's own activity,
     * assigned in onCreate.
     */
    private CustomerViewModel customerViewModel;
    /**
     * Sent as phoneId in the list request; stays 0 when the fragment was created without
     * arguments.
     */
    private int customerId;     // 客户资源Id
    /**
     * Set by both onAttach overloads and cleared in onDetach, so code that runs after detach finds
     * null; handler checks it before one toast and wraps the other toasts in try blocks.
     */
    private Context mCtx;
    // 是否只读模式
    private boolean isReadOnly;
    /**
     * Row position for this instance. Detail and delete taps store the tapped row
     * here, and each adapter rebuild scrolls back to it.
     */
    private int selectedItem;
    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Row maps built by handler. The adapter keeps this same list object, so clearing it also
     * changes what the current adapter sees.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private View layLoading;
    private View layNoData;

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    public static final String CUSTOMER_ID = "CustomerId";

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CustomerProcessFragment() {
    }

    /**
     * Putting the id in the arguments bundle lets it survive re-creation, where the fragment
     * manager uses the empty constructor and onCreate reads the id again.
     */
    @SuppressWarnings("unused")
    public static CustomerProcessFragment newInstance(int id) {
        CustomerProcessFragment fragment = new CustomerProcessFragment();
        Bundle args = new Bundle();
        args.putInt(CUSTOMER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            customerId = getArguments().getInt(CUSTOMER_ID);
        }
        // The provider is scoped to the activity, so every fragment of that activity gets the same
        // ViewModel. The read-only flag is copied only once here, so later changes reach this
        // fragment only when it is created again. Unboxing getValue() works because the ViewModel
        // starts the flag at false.
        customerViewModel = new ViewModelProvider(getActivity()).get(CustomerViewModel.class);
        isReadOnly = customerViewModel.getIsReadOnly().getValue();
        
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        layNoData = rootView.findViewById(R.id.layNoData);
        layLoading = rootView.findViewById(R.id.layLoading);
        recyclerView = rootView.findViewById(R.id.process_item_list);
        // Keeps up to 20 off-screen row views before they are recycled.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
         // setupRecyclerView later casts this manager back to LinearLayoutManager to scroll, so it
         // must stay a LinearLayoutManager subclass.
         LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(mCtx,
            LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    protected void initData() {
        super.initData();
        loadData();
        // The list result arrives later as a handler message, so this reset is normally in place
        // before setupRecyclerView scrolls to selectedItem.
        selectedItem = 0;
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    /**
     * Hides the list and no-data views while the request runs. The network call runs off the main
     * thread and reports only through handler messages, so all view updates for the result happen
     * in handler.
     */
    private void loadData() {
        if(layLoading != null) layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new Thread(){
            @Override
            public void run() {
                Map<String, Object> req = new HashMap<>();
                // The list request keys the customer id under phoneId.
                req.put("phoneId", customerId);
                Api.getInstance().handleListCustomerCourse(req, handler,mCtx);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the shared refresh flag is true. The flag is not reset here, so every later
        // resume reloads again until something calls setDataRefresh(false).
        if(customerViewModel.getDataRefresh().getValue()) {
            loadData();
        }
    }

    /**
     * Public entry point that lets callers outside this fragment run loadData again.
     */
    public void refreshData(){
         loadData();
    }
    /* 处理历程列表的加载结果 */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 222) {
                ListResultBean list = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                // Only code 10000 replaces resultList. Any other code keeps the previous rows,
                // redraws them, and shows the server message.
                if(list.getCode() == 10000) {
                    resultList.clear();
                    for (Map<String, Object> map : list.getResult()) {
                        Map<String, Object> resItem = new HashMap<>();
                        resItem.put("time", map.get("courseDatetime"));
                        resItem.put("title", map.get("courseTitle"));
                        resItem.put("content", map.get("courseContent"));
                        // Builds the type key that onBindViewHolder switches on. For example,
                        // courseType 2 with followupType 3 gives "2_3", and courseType 4 gives
                        // "4". The cast requires courseType to arrive as an Integer.
                        if((int)map.get("courseType") == 2) {
                            resItem.put("type", "2_" + map.get("followupType"));
                        } else{
                            resItem.put("type", map.get("courseType").toString());
                        }
                        // Server field names are mapped to the shorter row keys that the adapter
                        // reads.
                        resItem.put("url", map.get("sourceUrl"));
                        resItem.put("course_id", map.get("courseId"));
                        resItem.put("phone_id", map.get("sourcePhoneId"));
                        resItem.put("call_id",map.get("sourceCallId"));
                        resItem.put("uname",map.get("uname"));
                        resultList.add(resItem);
                    }
                    setupRecyclerView();
                } else {
                    setupRecyclerView();
                    if (mCtx != null) Toasty.error(mCtx, list.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                // The error branches still call setupRecyclerView so that the loading view goes
                // away and the last rows, or the no-data view, come back.
                setupRecyclerView();
                try {
                    Toasty.error(mCtx, "连接失败！", Toast.LENGTH_LONG, true).show();
                } catch (Exception ignored) {
                }
            } else if (msg.what == 998) {
                setupRecyclerView();
                try {
                    Toasty.error(mCtx, "连接超时！", Toast.LENGTH_LONG, true).show();
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * Builds a new adapter on every call instead of notifying the old one. It passes selectedItem
     * to the adapter and scrolls so that row sits at the top. An empty list shows the no-data view
     * and hides the RecyclerView instead.
     */
    private void setupRecyclerView() {
        if(resultList.isEmpty()){
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(this, resultList, selectedItem);
            recyclerView.setAdapter(adapter);
            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(selectedItem, 0);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_customer_process;
    }

    /**
     * Binds the row maps of resultList. Its click handlers write the outer fragment's
     * selectedItem, and its delete reply calls the fragment's loadData.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        private int selectedIndex;

        SimpleItemRecyclerViewAdapter(Fragment parent,
                                      List<Map<String, Object>> items,
                                      int prevSelected) {
            mValues = items;
            mParent = parent;
            selectedIndex = prevSelected;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_process_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The same time string feeds both the date view and the time view through the Common
            // helpers.
            String date = (String) mValues.get(position).get("time");
            holder.tvDate.setText(Common.getDateStringShort(date));
            holder.tvTime.setText(Common.getDateHHMM(date));
            holder.tvTitle.setText((String) mValues.get(position).get("title"));
            // The "BY：" line is filled only when the row has a uname; otherwise it is cleared, so
            // a recycled view shows no stale name.
            if(mValues.get(position).get("uname")!=null) {
                holder.tvSeat.setText("BY：" + mValues.get(position).get("uname"));
            }else{
                holder.tvSeat.setText("");
            }
            String content = (String) mValues.get(position).get("content");
            String html;
            // Text starting with 客户 has its curly quotes turned into red bold tags before HTML
            // parsing. For example, 客户“A” becomes 客户<font color = '#CC3333'><b> A</b></font> , so
            // A shows red and bold.
            if (content.startsWith("客户")) {
                html = content.replace("“", "<font color = '#CC3333'><b> ")
                    .replace("”", "</b></font> ");
                holder.tvContent.setText(Html.fromHtml(html));
            } else {
                holder.tvContent.setText(content);
            }
            // Copies the title and content to the clipboard, joined by a full-width colon and a
            // newline. The fast-double-click guard drops repeated taps, and any exception during
            // the copy is swallowed without a message.
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        try {
                            ClipboardManager cmb = (ClipboardManager) mParent.getActivity()
                                    .getSystemService(mParent.getActivity().CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("进度内容",
                                    holder.tvTitle.getText().toString() + "：\n" +
                                            holder.tvContent.getText().toString());
                            cmb.setPrimaryClip(clip);
                            Toasty.success(mParent.getContext(), "内容已复制！", Toast.LENGTH_SHORT, true).show();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            // Each type picks an icon and two button flags, starting from detail shown and delete
            // hidden. Types 4, 10 and 11 keep detail only. Types 1 and 2_1 to 2_5 show delete
            // only. Types 3, 5, 6, 7 and 8 show neither. An unlisted key shows both buttons and
            // leaves the icon as the holder last had it.
            String type = (String) mValues.get(position).get("type");
            boolean isShowDetail = true;
            boolean isShowDelete = false;
            switch (type) {
                case "1":
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_change);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "2_1":      // 电话
                    holder.ivFlag.setImageResource(R.mipmap.ic_note_phone);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "2_2":      // 短信
                    holder.ivFlag.setImageResource(R.mipmap.ic_note_sms);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "2_3":      // 微信
                    holder.ivFlag.setImageResource(R.mipmap.ic_note_wechat);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "2_4":      // 面谈
                    holder.ivFlag.setImageResource(R.mipmap.ic_note_face);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "2_5":      // 其他
                    holder.ivFlag.setImageResource(R.mipmap.ic_note_other);
                    isShowDelete = true;
                    isShowDetail = false;
                    break;
                case "3":       // 导入
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_input);
                    isShowDelete = false;
                    isShowDetail = false;
                    break;
                case "4":       // 通话记录
                    holder.ivFlag.setImageResource(R.mipmap.ic_login_seat);
                    break;
                case "5":       // 客户释放
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_release);
                    isShowDelete = false;
                    isShowDetail = false;
                    break;
                case "6":       // 客户加入
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_add);
                    isShowDelete = false;
                    isShowDetail = false;
                    break;
                case "7":       // 客户退回
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_back);
                    isShowDelete = false;
                    isShowDetail = false;
                    break;
                case "8":       // 客户分配
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_assign);
                    isShowDelete = false;
                    isShowDetail = false;
                    break;
                case "10":      // Ai外呼
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_ai);
                    break;
                case "11":      // 享客宝
                    holder.ivFlag.setImageResource(R.mipmap.ic_customer_xkb);
                    break;
                default:
                    isShowDelete = true;
                    break;
            }

            if (isShowDetail) {
                holder.btnDetail.setVisibility(View.VISIBLE);
            } else {
                holder.btnDetail.setVisibility(View.GONE);
            }
            // For role type 2, delete appears only on rows whose uname equals the logged-in user
            // name, and only when not read-only. Every other role sees delete whenever the type
            // allows it, read-only or not.
            if (isShowDelete) {
                String u = (String)mValues.get(position).get("uname");
                if(UserData.getRoleType(mCtx)==2){
                    if((UserData.getUserName(mCtx).equals(u))&&(!isReadOnly)){
                        holder.btnDelete.setVisibility(View.VISIBLE);
                    }else{
                        holder.btnDelete.setVisibility(View.GONE);
                    }
                }else {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                }
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }
            // Stores the tapped position in selectedItem so the next rebuild scrolls back to it.
            // Type 4 opens the call record detail with the row's phone and call ids. Types 10 and
            // 11 open the row url in WebActivity with a title chosen by type. Other types that
            // show the button only record the position.
            holder.btnDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        // 刷新之前选中的项
                        notifyItemChanged(selectedIndex);
                        selectedItem = position;
                        notifyItemChanged(selectedIndex);
                        if (type.equals("4")) {
                            Intent detail = new Intent(view.getContext(), RecordDetailActivity.class);
                            detail.putExtra("PhoneId",(int)mValues.get(position).get("phone_id"));
                            detail.putExtra("CallId",(int)mValues.get(position).get("call_id"));
                            detail.putExtra("RecordMode","SINGLE");
                            detail.putExtra("FromCRM",true);
                            detail.putExtra("FromCRMReadOnly",isReadOnly);
                            detail.putExtra("IsSameTAGS",false);
                            view.getContext().startActivity(detail);
                        }
                        if (type.equals("10")||type.equals("11")) {
                            Intent detail = new Intent(mParent.getContext(), WebActivity.class);
                            detail.putExtra("Url", (String) mValues.get(position).get("url"));
                            detail.putExtra("Title", type.equals("10") ? "AI外呼详情" : "享客宝");
                            mParent.startActivityForResult(detail, 103);
                        }
                    }
                }
            });
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()){
                        // 刷新之前选中的项
                        notifyItemChanged(selectedIndex);
                        selectedItem = position;
                        notifyItemChanged(selectedIndex);
                        // Confirming sends the row's courseId on a new thread, and handler2
                        // handles the reply; cancel only dismisses the dialog.
                        MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
                        builder.setMessage("是否确认删除这个历程的节点呢？");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject req = new JSONObject();
                                req.put("courseId", mValues.get(position).get("course_id"));
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Api.getInstance().handleDeleteCustomerCourse(req.toJSONString(), handler2, mParent.getContext());
                                    }
                                }.start();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }

                }
            });
            // Tags the row view with its map, so code holding the view can reach the row data.
            holder.itemView.setTag(mValues.get(position));
            
        }


        /**
         * Each adapter has its own handler2. Because every rebuild creates a new adapter, a delete
         * reply still reaches the adapter that sent it, and loadData there acts on the shared
         * fragment. what 231 carries the delete result, and code 10000 reloads the whole list.
         */
        private final android.os.Handler handler2 = new android.os.Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 999) {
                    if (mParent.getContext() != null) Toasty.error(mParent.getContext(), "连接失败！", Toast.LENGTH_LONG, true).show();
                } else if (msg.what == 998) {
                    if (mParent.getContext() != null) Toasty.error(mParent.getContext(), "连接超时！", Toast.LENGTH_LONG, true).show();
                } else if(msg.what == 231) {
                    ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                    if (result.getCode() == 10000) {
                        loadData();
                    } else {
                        if (mParent.getContext() != null) Toasty.error(mParent.getContext(), result.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        };

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up each row's views once when the row is inflated, so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvDate;
            final TextView tvTime;
            final ImageView ivFlag;
            final TextView tvTitle;
            final TextView tvContent;
            final TextView tvSeat;
            final View btnDetail;
            final View btnDelete;

            ViewHolder(View view) {
                super(view);
                tvDate = view.findViewById(R.id.tvDate);
                tvTime = view.findViewById(R.id.tvTime);
                ivFlag = view.findViewById(R.id.ivFlag);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvContent = view.findViewById(R.id.tvContent);
                tvSeat = view.findViewById(R.id.tvSeat);
                btnDetail = view.findViewById(R.id.btnDetail);
                btnDelete = view.findViewById(R.id.btnDelete);
                
            }

        }
    }

}
