/*
 * Builds the main screen: a grid of shortcut entries for the home tab, plus three fragments behind
 * a four-item bottom navigation bar. showPage hides every fragment, then shows or lazily adds the
 * one for the chosen index, and the grid is visible only on index 0. onCreate also starts SIP
 * registration and asks the server for membership expiry at most once per calendar day; the reply
 * lands in handler, which stores it. A file path received from another app is handed to the track
 * page through its onActivityResult.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.mvc.adapter.HomeGridViewAdapter;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.linphone.LinphoneServer;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.mine.MineFragment;
import com.jalnevio.mvc.ui.task.TaskFragment;
import com.jalnevio.mvc.ui.track.TrackFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面：首页菜单、任务、线索、我的 四个页面
 */
public class MainActivity extends AppCompatActivity {

    private static final int PAGE_HOME = 0;
    /**
     * Indexed by menu item id; slot 0 stays null because the home page is the grid, not a
     * fragment.
     */
    private final Fragment[] pages = new Fragment[4];
    /**
     * One map per grid cell, with the ItemName and ItemImage resource ids and ItemClass, the
     * activity to open; list order is grid order.
     */
    private final List<Map<String, Object>> homeItems = new ArrayList<>();
    private GridView gvHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gvHome = findViewById(R.id.gvHome);
        addHomeItem(R.string.title_customer_mine, R.mipmap.ic_customer_xkb, CustomerActivity.class);
        addHomeItem(R.string.tool_order_search, R.mipmap.ic_tool_in, OrderSearchActivity.class);
        addHomeItem(R.string.tool_sms_template, R.mipmap.ic_template_mine, SMSTemplateActivity.class);
        addHomeItem(R.string.tool_tags, R.mipmap.ic_tags, TagsManageActivity.class);
        addHomeItem(R.string.tool_right, R.mipmap.ic_transaction_vip, MyRightActivity.class);
        // 管理员看坐席排名（再进入某坐席的统计），坐席和个人版直接看自己的统计
        int role = UserData.getRoleType(this);
        if (role == 1 || role == 4 || role == 5) {
            addHomeItem(R.string.main_seat_report, R.mipmap.ic_main_seat, SeatReportActivity.class);
        } else {
            addHomeItem(R.string.main_stat_report, R.mipmap.ic_tool_excel, StatReportActivity.class);
        }
        addHomeItem(R.string.main_pc_call, R.mipmap.ic_tip_pc, CallFromPCActivity.class);
        gvHome.setAdapter(new HomeGridViewAdapter(this, homeItems));
        // The clicked position indexes homeItems directly, so the grid must be built from this
        // same list.
        gvHome.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, (Class<?>) homeItems.get(position).get("ItemClass"))));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        int[] titles = {R.string.main_home, R.string.main_task, R.string.main_track, R.string.main_mine};
        for (int i = 0; i < titles.length; i++) {
            // The item id equals its position i, which lets the listener pass getItemId() straight
            // to showPage as an index into pages.
            menu.add(Menu.NONE, i, i, titles[i]).setIcon(R.mipmap.icon);
        }
        navigation.setOnNavigationItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });
        // After the activity is recreated, the fragment manager restores earlier fragments;
        // putting them back into pages keeps showPage from adding a second copy of a page.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskFragment) pages[1] = f;
            else if (f instanceof TrackFragment) pages[2] = f;
            else if (f instanceof MineFragment) pages[3] = f;
        }
        showPage(PAGE_HOME);
        // 用保存的线路信息注册SIP账号（网络电话）
        LinphoneServer.getInstance().getRegisterData(getApplicationContext());
        // 每天查询一次会员到期信息（回复在 handler 的 166 中保存，我的页面从保存的值显示）
        if (UserData.getHasLogin(this) && !Common.getToday().equals(CallUtil.getValue(this, "GET_EXPIRE"))) {
            // Runs only when logged in and GET_EXPIRE is not today; handler writes today there
            // only on a 10000 reply, so a failed request is retried on a later launch.
            Api.getInstance().handleUserExpireDate(handler, this);
        }

        // 从其他APP打开或分享进来的文件，交给线索页的文件导入处理（txt/csv 识别号码，Excel 上传）
        String openFilePath = getIntent().getStringExtra("OpenFilePath");
        if (!TextUtils.isEmpty(openFilePath)) {
            // Selecting item 2 fires the listener, so showPage creates or shows the track fragment
            // and commits it synchronously before pages[2] is used below.
            navigation.setSelectedItemId(2);
            getSupportFragmentManager().executePendingTransactions();
            Intent data = new Intent();
            data.putStringArrayListExtra(Constant.RESULT_INFO, new ArrayList<>(Arrays.asList(openFilePath)));
            // The single path goes in a one-element list under Constant.RESULT_INFO and is
            // delivered with request code 501 and RESULT_OK.
            pages[2].onActivityResult(501, Activity.RESULT_OK, data);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // vip expire date
            if (msg.what == 166) {
                ResultBean element = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (element.getCode() == 10000) {
                    // Today's date is saved first, so later launches skip the request for the rest
                    // of the day.
                    CallUtil.setValue(MainActivity.this, "GET_EXPIRE", Common.getToday());
                    UserData.setHasExpire(MainActivity.this, (Boolean) element.getResult().get("hasExpired"));
                    UserData.setExpireDate(MainActivity.this, (String) element.getResult().get("expireDate"));
                    UserData.setVipHasBought(MainActivity.this, (Boolean) element.getResult().get("vipIsBought"));
                }
            }
        }
    };

    private void addHomeItem(int name, int image, Class<?> screen) {
        Map<String, Object> item = new HashMap<>();
        item.put("ItemName", name);
        item.put("ItemImage", image);
        item.put("ItemClass", screen);
        homeItems.add(item);
    }

    /**
     * Index 1 is the task page, 2 the track page, and any other non-zero index the mine page. For
     * example, the first showPage(3) hides existing fragments, creates MineFragment and adds it to
     * flContent, while a later showPage(3) only shows it again.
     */
    private void showPage(int index) {
        gvHome.setVisibility(index == PAGE_HOME ? View.VISIBLE : View.GONE);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            if (page != null) transaction.hide(page);
        }
        if (index != PAGE_HOME) {
            if (pages[index] == null) {
                pages[index] = index == 1 ? TaskFragment.newInstance()
                        : index == 2 ? TrackFragment.newInstance() : MineFragment.newInstance();
                transaction.add(R.id.flContent, pages[index]);
            } else {
                transaction.show(pages[index]);
            }
        }
        // commitNow applies the transaction before returning, so pages[index] is attached as soon
        // as this method ends.
        transaction.commitNow();
    }
}
