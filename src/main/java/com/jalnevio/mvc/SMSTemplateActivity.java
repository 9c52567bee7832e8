/*
 * Shows the user's SMS templates in a searchable list, and lets them add one, open one for
 * editing, or delete one through a long-press menu. loadData asks Api for the list on a new thread
 * when the user is logged in. The reply reaches handler, which stores the full list in dataList
 * and calls filterData; filterData copies the matching rows into resultList and passes them to
 * setupRecyclerView. Adding and editing happen in SMSTemplateEditActivity, and onActivityResult
 * reloads the list when that screen reports a change. The static selectedItem is shared with the
 * adapter, so the list scrolls back to the last tapped row after each rebuild.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SMSTemplateActivity extends AppCompatActivity {
    private final static String TAG = "SMSTemplateActivity";
    private RecyclerView recyclerView;
    /**
     * Rows currently shown: the part of dataList whose name contains the search text. Each filter
     * replaces it with a new list instead of clearing it in place.
     */
    private List<Map<String,Object>> resultList = new ArrayList<>();
    /**
     * Full list from the last successful load. Filtering reads only from it, so typing in the
     * search box never sends a network request.
     */
    private List<Map<String,Object>> dataList = new ArrayList<>();
    /**
     * Static so that the adapter, a static nested class, can write the tapped position back. It is
     * reset to 0 on create and on pull-to-refresh, so a fresh list starts at the top.
     */
    private static int selectedItem = 0;
    private EditText etSearch;
    private View layLoading;
    private View layNoData;
    private LoadingDialog progressDialog;
    private RefreshLayout mRefreshLayout;
    private TextView tvRecordCount;
    private View layRight;
    private ImageView ivRight;
    private FloatingActionButton fabAdd;
    /**
     * Rebuilt on every setupRecyclerView call; onContextItemSelected reads the long-pressed
     * template from whichever adapter is current.
     */
    private SimpleItemRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template);
        // 初始化页面
        initView();
        // 初始化事件
        initEvent();
        // Reset before the first load because the static value survives from any earlier instance
        // of this screen.
        selectedItem = 0;
        // 加载数据
        loadData(true);
    }

    private void initView(){
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tool_sms_template);
        recyclerView = findViewById(R.id.template_item_list);
        etSearch = findViewById(R.id.etSearch);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(SMSTemplateActivity.this, RecyclerView.VERTICAL,false));
        // Registering the list lets a long press on a row open the menu built by ViewHolder, but
        // only when the row's long-click listener returns false.
        registerForContextMenu(recyclerView);

        //floatingButton
        fabAdd = findViewById(R.id.fabAdd);
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotate);
        TextView tvRight = findViewById(R.id.tvOther);
        tvRight.setVisibility(View.VISIBLE);
    }

    private void initEvent(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SMSTemplateActivity.this, ShowTipActivity.class);
                // ShowTipActivity gets the drawable to display through the ImageSrcId extra.
                intent.putExtra("ImageSrcId", R.mipmap.tip_sms_template);
                startActivity(intent);
            }
        });
        fabAdd.setOnClickListener(view -> {
            // Guards against a quick second tap starting the editor twice.
            if(Common.isNotFastDoubleClick()){
                addTemplate();
            }
        });
        //  Adds a callback to be invoked when the text changes.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering on every keystroke is cheap because it only scans dataList in memory.
                filterData();
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        //refresh layout
        mRefreshLayout.setOnRefreshListener(refreshlayout -> {
            // Clearing the remembered row makes the refreshed list scroll to its first row.
            selectedItem = 0;
            loadData(false);//传入false表示不显示加载对话框
        });
    }

    /**
     * When logged in, shows the loading layout (and, if asked, a blocking dialog) and requests the
     * list on a new thread; the answer arrives later in handler, which hides the dialog and
     * redraws. When not logged in, nothing is requested: the lists are emptied and the empty state
     * is drawn at once.
     */
    private void loadData( boolean showLoading) {
        // 数据在一次解析后存储在dataList中，后续操作都基于dataList进行。只有刷新数据或新增数据后，才操作网络。
        if(UserData.getHasLogin(this)){
            if(showLoading){
                LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
                builder.setTitle("正在加载");
                progressDialog = builder.create();
                // Not cancelable, so the dialog stays up until handler dismisses it when the reply
                // arrives.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            // Hides both the list and the empty view while waiting, so old rows are not shown.
            layLoading.setVisibility(View.VISIBLE);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            new Thread(){
                @Override
                public void run() {
                    Api.getInstance().handleListSmsTemplate(handler, SMSTemplateActivity.this);
                }
            }.start();
        }else {
            dataList.clear();
            // A new empty list, so setupRecyclerView takes its empty branch and shows a count of
            // 0.
            resultList = new ArrayList<>();
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            mRefreshLayout.finishRefresh();
            setupRecyclerView();
        }
    }

    private void addTemplate(){
        Intent editIntent = new Intent(this, SMSTemplateEditActivity.class);
        editIntent.putExtra(SMSTemplateEditActivity.MODE, SMSTemplateEditActivity.MODE_NEW);
        // The request code is not checked in onActivityResult; any child screen that returns
        // DataChanged set to Y causes a reload.
        startActivityForResult(editIntent, 503);
    }

    private void filterData(){
        // Matching is a plain, case-sensitive substring test on templateName, and an empty search
        // string matches every row. For example, with the names Birthday and Holiday, the text
        // "day" keeps both and "Birth" keeps only the first.
        if(dataList == null) return;
        // 根据input中的文字进行过滤
        String checkStr = etSearch.getText().toString();
        // 初始化结果
        resultList = new ArrayList<>();
        for(int i=0; i<dataList.size(); i++){
            if(dataList.get(i).get("templateName").toString().contains(checkStr)){
                resultList.add(dataList.get(i));
            }
        }
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Reloads only when the returned extras exist and DataChanged equals Y; otherwise the
        // current list is kept as it is.
        Bundle bundle = Common.getIntentExtras(data);
        if (bundle!=null && bundle.getString("DataChanged").equals("Y")){
            loadData(true);
        }
    }

    /**
     * Asks for confirmation and, only on the positive button, sends {"templateId": ID} to the
     * delete API; the reply goes to handler.
     */
    private void deleteTemplateItem(int ID, String templateName){
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("请确认是否删除模板“" + templateName + "”？");
        builder.setPositiveButton("确认", (dialog, which) -> {
            // request api, delete item by id
            JSONObject obj = new JSONObject();
            obj.put("templateId", ID);
            // Unlike loadData, this request is made directly from the dialog's click callback, not
            // from a new thread.
            Api.getInstance().handleDeleteSmsTemplate(obj.toJSONString(), handler, this);
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The delete item is the only menu item. It acts on the id and name the adapter stored
        // during the long press that opened this menu.
        switch (item.getItemId()){
            case MENU_FIRST:
                deleteTemplateItem(adapter.getTemplateId(), adapter.getTemplateName());
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ends any pull-to-refresh in progress. It then either shows the empty view with a count of 0,
     * or builds a new adapter over resultList and scrolls to the remembered row. For example,
     * three matches give "共有 3 个模板".
     */
    private void setupRecyclerView() {
        mRefreshLayout.finishRefresh();
        String countStr;
        if(resultList.isEmpty()){
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            countStr = MessageFormat.format("共有 {0} 个模板", 0);
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(this, resultList, selectedItem);
            recyclerView.setAdapter(adapter);
            countStr = MessageFormat.format("共有 {0} 个模板", resultList.size());
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // An offset of 0 puts the remembered row at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(selectedItem,0);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
        tvRecordCount.setText(countStr);
    }

    /**
     * Binds each template map to a row and shows a public or personal icon based on isPublic. A
     * tap opens the editor, and a long press records the row for the delete menu. For users whose
     * role type is 2, rows with isPublic true can be neither edited nor deleted.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String,Object>> mValues;
        private final Activity mParent;
        /**
         * Position of the last tapped row; a tap sends notifyItemChanged for both the old and the
         * new position.
         */
        private int selectedIndex;

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String,Object>> items, int index) {
            mValues = items;
            mParent = parent;
            selectedIndex = index;
        }

        /**
         * Set by the long-click listener and read by the activity when the delete item is chosen.
         */
        private int selectTemplateId;
        private String selectTemplateName;

        public int getTemplateId() { return selectTemplateId; }
        public void setTemplateId(int templateId ) { this.selectTemplateId = templateId; }
        public String getTemplateName() { return selectTemplateName; }
        public void setTemplateName(String teamplateName ) { this.selectTemplateName = teamplateName; }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvTemplateName.setText(mValues.get(position).get("templateName").toString());
            // isPublic is cast to boolean, so each map must hold a Boolean under that key.
            if((boolean)mValues.get(position).get("isPublic")){
                holder.ivCheck.setImageResource(R.mipmap.ic_template_public);
            }else {
                holder.ivCheck.setImageResource(R.mipmap.ic_template_mine);
            }
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Common.isNotFastDoubleClick()){
                        //如果是公用模版，就提示不让修改，只有本人的模板才可以修改
                        if((boolean)mValues.get(position).get("isPublic") && UserData.getRoleType(mParent)==2){
                            Toasty.info(mParent, "此模板由管理员负责修改哦！", 0, true).show();
                        }else {
                            //如果有前次选中的，把它取消掉
                            notifyItemChanged(selectedIndex);
                            selectedIndex = position;
                            // Writing the static field lets the rebuild that follows the editor
                            // scroll back to this row.
                            selectedItem = selectedIndex;
                            notifyItemChanged(selectedIndex);
                            String templateId = mValues.get(position).get("templateId").toString();
                            String templateName = mValues.get(position).get("templateName").toString();
                            String templateContent = mValues.get(position).get("template").toString();
                            //传递给下一个模板的页面，以便进入修改页面
                            Context context = v.getContext();
                            Intent intent = new Intent(context, SMSTemplateEditActivity.class);
                            intent.putExtra(SMSTemplateEditActivity.MODE, SMSTemplateEditActivity.MODE_MODIFY);
                            intent.putExtra(SMSTemplateEditActivity.TEMPLATE_ID, templateId);
                            intent.putExtra(SMSTemplateEditActivity.TEMPLATE_NAME, templateName);
                            intent.putExtra(SMSTemplateEditActivity.TEMPLATE_CONTENT, templateContent);
                            // Started through the parent activity so that its onActivityResult
                            // receives the editor's result.
                            mParent.startActivityForResult(intent, 503);
                        }
                    }
                }
             });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //如果是公用模版，不让删
                    if(!(boolean)mValues.get(position).get("isPublic") || UserData.getRoleType(mParent)!=2){
                        // templateId is cast to int here but only converted with toString on tap,
                        // so the map must hold an Integer under that key.
                        int templateId = (int) mValues.get(position).get("templateId");
                        String templateName = mValues.get(position).get("templateName").toString();
                        setTemplateId(templateId);
                        setTemplateName(templateName);
                    } else {
                        // A protected public template consumes the press, so no delete menu opens.
                        return true;
                    }
                    // Returning false leaves the long press unconsumed, so the menu registered on
                    // the list opens and then acts on the id stored just above.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
            final TextView tvTemplateName;
            final ImageView ivCheck;

            ViewHolder(View view) {
                super(view);
                tvTemplateName = view.findViewById(R.id.tvTemplateName);
                ivCheck = view.findViewById(R.id.ivCheck);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // MENU_FIRST is the id that onContextItemSelected matches.
                menu.add(0, MENU_FIRST, 0, "删除此短信模板");
            }
        }
    }

    private final static int MENU_FIRST = 10;
    /**
     * Created along with the activity on the UI thread, so replies posted from the background
     * request are handled there and can change views. Every reply first dismisses the loading
     * dialog; the JSON result is read from the "result" string in the message data.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if(msg.what == 212){
                ListResultBean listResultObj = JSONObject.parseObject(data.getString("result"), ListResultBean.class);
                // Only code 10000 replaces dataList. Any other code keeps the previous rows and
                // redraws them after an error toast.
                if(listResultObj.getCode() == 10000){
                    dataList = listResultObj.getResult();
                    filterData();
                }else {
                    Toasty.error(SMSTemplateActivity.this, listResultObj.getMessage(), 1, true).show();
                    setupRecyclerView();
                }

            }else if(msg.what == 999){
                Toasty.error(SMSTemplateActivity.this, "连接失败！", 1, true).show();
                setupRecyclerView();
            }else if(msg.what == 998){
                Toasty.error(SMSTemplateActivity.this, "连接超时！", 1, true).show();
                setupRecyclerView();
            } else if(msg.what == 997){
                Toasty.error(SMSTemplateActivity.this, "请重新登录！", 1, true).show();
                // Together the two task flags clear the back stack, so pressing back on the login
                // screen cannot return here.
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }else if(msg.what == 216){
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if(resultBean.getCode() == 10000){
                    // On success the list is reloaded with the blocking dialog, then the server's
                    // message is shown.
                    loadData(true);
                    Toasty.success(SMSTemplateActivity.this, resultBean.getMessage(), 0, true).show();
                }else {
                    Toasty.error(SMSTemplateActivity.this, resultBean.getMessage(), 1, true).show();
                }
            }
        }
    };
}
