/*
 * Shows one customer's call records as a list. loadData shows the loading view and starts a
 * background thread that asks Api for the calls of customerId. The reply comes back as a Message
 * to handler, which runs on the looper of the thread that built the fragment. handler copies each
 * record into resultList under snake_case keys, and setupRecyclerView then switches to either the
 * list or the empty view. Each row with playable audio gets its own Player. Tapping a row's speed
 * label cycles a play speed that UserData stores for all rows.
 */
package com.jalnevio.mvc.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Player;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerCallFragment extends BaseLazyFragment {

    private static final String TAG = "CustomerCallFragment";

    private RecyclerView recyclerView;
    /**
     * At most one of layNoData, layLoading and recyclerView is visible: loadData shows layLoading,
     * and setupRecyclerView shows either layNoData or the list.
     */
    private View layNoData, layLoading;
    private TextView tvRecordCount;

    private CustomerViewModel customerViewModel;
    /**
     * Set from the arguments in onCreate and sent as phoneId; it stays 0 when no arguments were
     * given.
     */
    private int customerId;
    /**
     * Static, so every instance of this fragment shares it; its value is handed to each new
     * adapter as selectedIndex.
     */
    private static int selectedItem;
    /**
     * Null until a row with playable audio is bound.
     */
    private Player player;

    /**
     * Cleared in onDetach, so handler checks it before each toast, because a reply can arrive
     * after the fragment detaches.
     */
    private Context mCtx;
    /**
     * Reused across loads: handler clears and refills it, and the adapter keeps this same list
     * reference.
     */
    private List<Map<String,Object>> resultList = new ArrayList<>();

    public static final String CUSTOMER_ID = "CustomerId";

    /**
     * Both onAttach overloads store the context, so mCtx is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mCtx = null;
    }

    /**
     * The id goes into the arguments bundle rather than a constructor, so the framework restores
     * it when it re-creates the fragment.
     */
    public static CustomerCallFragment newInstance(int customerId) {
        CustomerCallFragment fragment = new CustomerCallFragment();
        Bundle args = new Bundle();
        args.putInt(CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            customerId = getArguments().getInt(CUSTOMER_ID);
        }
        // Scoped to the host activity, so this fragment sees the same CustomerViewModel as the
        // activity and its other fragments; onCreate runs after attach, so getActivity is non-null
        // here.
        customerViewModel = new ViewModelProvider(getActivity()).get(CustomerViewModel.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_customer_call;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        layNoData = view.findViewById(R.id.layNoData);
        layLoading = view.findViewById(R.id.layLoading);

        recyclerView = view.findViewById(R.id.call_item_list);
        // A larger view cache and drawing cache keep recently scrolled rows in memory to make
        // scrolling smoother.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mCtx, LinearLayoutManager.VERTICAL, false));

        tvRecordCount = view.findViewById(R.id.tvRecordCount);
    }

    @Override
    protected void initData() {
        super.initData();
        loadData();
        // Resetting after loadData still comes first, because loadData only starts a thread; the
        // adapter that reads selectedItem is created later, when the reply is handled.
        selectedItem = 0;
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    /**
     * Each call starts a new thread. If loads overlap, each reply clears and refills resultList,
     * so the last reply handled decides what is shown.
     */
    private void loadData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // customerId and mCtx are read when the thread runs, so mCtx may already be null if the
        // fragment has detached by then.
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("phoneId", customerId);
                Api.getInstance().handleListCustomerCall(params,handler, mCtx);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getValue returns a Boolean that is unboxed here, so the view model's refresh flag must
        // hold a value before the first onResume; null would throw NullPointerException.
        boolean dataFresh = customerViewModel.getDataRefresh().getValue();
        // The flag is not reset here, so every resume reloads while it stays true.
        if (dataFresh) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        if (null != player) {
            player.Exit();
        }
        super.onDestroy();
    }

    /**
     * Public entry for other components to reload the list; it starts the same asynchronous load.
     */
    public void refreshData() {
        loadData();
    }

    /**
     * Builds a fresh adapter on each non-empty result, so every row is bound again. The count uses
     * MessageFormat, which groups digits: 3 records shows 3, and 1234 records shows 1,234.
     */
    private void setupRecyclerView() {
        String tips;
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            tips = MessageFormat.format("共有 {0} 条记录", 0);
        }else {
            SimpleItemRecyclerViewAdapter adapter = new SimpleItemRecyclerViewAdapter(this, resultList, CustomerCallFragment.selectedItem);
            recyclerView.setAdapter(adapter);
            tips = MessageFormat.format("共有 {0} 条记录", resultList.size());
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
        tvRecordCount.setText(tips);
    }

    /**
     * A Handler built without a Looper binds to the looper of the constructing thread. Code 229
     * carries the list reply, and 999 and 998 carry a connection failure and a timeout. Any other
     * what value is ignored, which leaves the loading view showing.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            if(message.what==229) {
                String result = message.getData().getString("result");
                // The whole reply string is parsed into ListResultBean; code 10000 marks success.
                ListResultBean listResultBean = JSONObject.parseObject(result, ListResultBean.class);
                if (listResultBean.getCode() == 10000) {
                    // Cleared before refilling so that repeated loads do not pile up duplicate
                    // rows.
                    resultList.clear();
                    for (Map<String, Object> item : listResultBean.getResult()) {
                        // Only these seven fields are copied, under the snake_case keys the
                        // adapter reads; all other fields of a record are dropped.
                        Map<String,Object> callItem = new HashMap<>();
                        callItem.put("call_time", item.get("callTime"));
                        callItem.put("call_len", item.get("callLen"));
                        callItem.put("call_type", item.get("callType"));
                        callItem.put("call_status", item.get("callStatus"));
                        callItem.put("call_mode", item.get("callMode"));
                        callItem.put("audio_url", item.get("audioUrl"));
                        callItem.put("card_sequence", item.get("cardSequence"));
                        resultList.add(callItem);
                    }
                    setupRecyclerView();
                }else {
                    if (mCtx != null) {
                        Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // resultList is not cleared on an error code, so records from the previous
                    // successful load stay on screen.
                    setupRecyclerView();
                }
            }else if(message.what==999){
                if (mCtx != null) {
                    Toasty.error(mCtx, "连接失败！", Toast.LENGTH_LONG, true).show();
                }
                // The failure branches also call setupRecyclerView so the loading view is replaced
                // by the old list or the empty view.
                setupRecyclerView();
            }else if(message.what==998){
                if (mCtx != null) {
                    Toasty.error(mCtx, "连接超时！", Toast.LENGTH_LONG, true).show();
                }
                setupRecyclerView();
            }
        }
    };

    /**
     * Inner, not static, so binding can assign the fragment's player field.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        private int selectedIndex;

        SimpleItemRecyclerViewAdapter(Fragment parent,
                                      List<Map<String, Object>> items,
                                      int selectedIndex) {
            // Keeps the caller's list rather than a copy, so the adapter shows resultList
            // directly.
            mValues = items;
            mParent = parent;
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_call_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.player = null;
            holder.tvDate.setText((String) mValues.get(position).get("call_time"));
            holder.tvRecordLength.setText("通话 " + mValues.get(position).get("call_len") + " 秒");
            // These casts need Integer values; a null value fails on unboxing with
            // NullPointerException.
            int nCallType = (int) mValues.get(position).get("call_type");
            int nCardSequence = (int) mValues.get(position).get("card_sequence");
            // The icon depends only on cardSequence: -1 shows the incoming icon and any other
            // value shows the outgoing icon.
            if(nCardSequence == -1){
                holder.ivCallFlag.setImageResource(R.mipmap.ic_call_in);
            }else {
                holder.ivCallFlag.setImageResource(R.mipmap.ic_call_out);
            }
            int nStatus = (int) mValues.get(position).get("call_status");
            // Only status 2 shows the call length. Values outside 2 to 8 change neither the status
            // text nor the length visibility, so a recycled holder keeps whatever the earlier bind
            // set.
            switch (nStatus) {
                case 2:
                    Common.setStatusConnected(mParent.getContext(), holder.tvCallStatus, nCallType, nCardSequence);
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Common.setStatusUnConnected(mParent.getContext(), holder.tvCallStatus, nCallType, nCardSequence);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 4:
                    Common.setStatusFail(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 5:
                    Common.setStatusRisk(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 6:
                    Common.setStatusBlack(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 7:
                    Common.setStatusNone(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 8:
                    Common.setStatusSkip(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // call_len is compared through its string form, so only a value printed exactly as 0
            // hides the player; 0.0 would not hide it.
            if (mValues.get(position).get("call_len").toString().equals("0")){
                holder.layPlay.setVisibility(View.GONE);
                holder.tvSpeed.setVisibility(View.GONE);
            }else {
                boolean isPlayAble = false;
                // Cleared first because the holder may be recycled, and the checks below read this
                // text back.
                holder.tvUrlError.setText("");
                String strUrl = (String) mValues.get(position).get("audio_url");
                try {
                    //本地语音文件判断
                    if(strUrl!=null && strUrl.length()>0 && !strUrl.endsWith("filename=")) {
                        if (!strUrl.contains("https://") && !strUrl.contains("http://")) {
                            if (Common.isFileExit(strUrl)) {
                                holder.tvUrlError.setText("待上传");
                            } else {
                                holder.tvUrlError.setText("本地录音文件不存在");
                            }
                        }
                        isPlayAble = true;
                    }
                }catch (Exception e){
                    // If the file check throws, the row is treated as having no audio, and the
                    // play layout is hidden.
                    isPlayAble = false;
                }
                if(isPlayAble){
                    holder.layPlay.setVisibility(View.VISIBLE);
                    holder.tvSpeed.setVisibility(View.VISIBLE);
                    // The label text works as a flag here. An empty label (a remote URL) or the
                    // pending-upload label gets a Player. Any other text, which is the
                    // missing-file message, disables the play button and hides the progress views.
                    if(!holder.tvUrlError.getText().toString().isEmpty() && !holder.tvUrlError.getText().toString().equals("待上传")){
                        holder.seekBarPlay.setVisibility(View.GONE);
                        holder.tvDurationNow.setVisibility(View.GONE);
                        holder.tvDurationAll.setVisibility(View.GONE);
                        holder.ivPlay.setEnabled(false);
                        holder.ivPlay.setImageResource(R.mipmap.player_disable);
                    } else {
                        // The single player field is overwritten on each bind. onDestroy therefore
                        // acts on the last bound row's Player.
                        player = new Player(mParent.getActivity(), strUrl, holder.seekBarPlay, holder.tvDurationNow, holder.tvDurationAll, holder.ivPlay);
                        // Kept on the holder so the speed listener reaches this row's Player; the
                        // start of each bind sets it back to null.
                        holder.player = player;
                        holder.seekBarPlay.setVisibility(View.VISIBLE);
                        holder.tvDurationNow.setVisibility(View.VISIBLE);
                        holder.tvDurationAll.setVisibility(View.VISIBLE);
                    }
                }else {
                    holder.layPlay.setVisibility(View.GONE);
                    holder.tvSpeed.setVisibility(View.GONE);
                }
            }
            // Every row shows the stored speed, so changing it on one row shows on other rows when
            // they are next bound.
            setPlaySpeedShow(holder.tvSpeed, UserData.getPlaySpeed(mParent.getActivity()));
            // A new listener is set on each bind and captures this holder, so a recycled view
            // never acts on the Player of its earlier row.
            holder.tvSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        float f = UserData.getPlaySpeed(mParent.getActivity());
                        // Cycles 1.0 to 1.5 to 2.0 and back to 1.0; any other stored value, such
                        // as 1.25, goes to 1.0.
                        f = f == 1.0f ? 1.5f : f == 1.5f ? 2.0f : 1.0f;
                        UserData.setPlaySpeed(mParent.getActivity(), f);
                        setPlaySpeedShow(holder.tvSpeed, f);
                        if (holder.player != null) {
                            // Calls play() on this row's Player.
                            holder.player.play();
                        }
                    }
                }
            });
            // The item view is tagged with its record map, so code holding only the view can reach
            // the record.
            holder.itemView.setTag(mValues.get(position));
        }

        /**
         * Exact float comparisons work here because 1.0 and 1.5 are exactly representable; any
         * other value shows x 2.
         */
        private void setPlaySpeedShow(TextView view, float speed){
            if(speed == 1.0){
                view.setText(" x 1");
            }else if(speed == 1.5){
                view.setText(" x 1.5");
            }else {
                view.setText(" x 2 ");
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvDate;
            final TextView tvCallStatus;
            final ImageView ivCallFlag;
            final TextView tvRecordLength;
            final ImageView ivArrow;
            final TextView tvDurationNow;
            final TextView tvDurationAll;
            final TextView tvUrlError;
            final SeekBar seekBarPlay;
            final ImageView ivPlay;
            final View layPlay;
            final View layMore;
            final TextView tvContent;
            final TextView tvSpeed;
            /**
             * Not final, unlike the views: each bind sets it again, to null or to the row's new
             * Player.
             */
            Player player;

            ViewHolder(View view) {
                super(view);
                tvDate = view.findViewById(R.id.tvDate);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                ivCallFlag = view.findViewById(R.id.ivCallFlag);
                tvRecordLength = view.findViewById(R.id.tvRecordLength);

                ivArrow = view.findViewById(R.id.ivArrow);
                tvDurationNow = view.findViewById(R.id.tvDurationNow);
                tvDurationAll = view.findViewById(R.id.tvDurationAll);
                tvUrlError = view.findViewById(R.id.tvUrlError);
                seekBarPlay = view.findViewById(R.id.seekBarPlay);
                ivPlay = view.findViewById(R.id.ivPlay);
                layPlay = view.findViewById(R.id.layPlay);
                layMore = view.findViewById(R.id.layMore);
                tvContent = view.findViewById(R.id.tvContent);
                tvSpeed = view.findViewById(R.id.tvSpeed);
            }
        }
    }

}
