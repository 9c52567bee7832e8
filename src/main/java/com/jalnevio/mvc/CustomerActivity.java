/*
 * Hosts the customer section: it picks a layout and a set of pages from the user's role and shows
 * them in a ViewPager that is kept in step with a bottom navigation bar. Roles 1, 4 and 5 get the
 * assigned and sea pages, role 2 gets the mine and sea pages, and any other role gets the mine
 * page only. For role 2, a background thread asks the server whether claiming customers is
 * allowed, and handler hides the bar and drops the second page if it is not. The header's right
 * button is shown only for role 1 and opens a popup menu whose menuHandler launches the settings
 * page.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.adapter.BaseFragmentAdapter;
import com.jalnevio.mvc.menu.CustomerTopMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.customer.CustomerAssumeFragment;
import com.jalnevio.mvc.ui.customer.CustomerMineFragment;
import com.jalnevio.mvc.ui.customer.CustomerSeaFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>功能说明：客户主界面框架</p>
 */
public class CustomerActivity extends AppCompatActivity {
    private static final String TAG = "CustomerActivity";
    /**
     * Pages in tab order: index 0 is the first tab and index 1 the second, matching how the
     * navigation listener maps item ids to pages.
     */
    private List<Fragment> mFragments;
    private BaseFragmentAdapter mAdapter;
    private TextView tvTitle;
    private BottomNavigationView mBottomNavigationView;
    private ViewPager mViewPager;
    private View layRight;
    /*网络访问结果处理*/
    private final android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 236) {
                Bundle strInfo = msg.getData();
                String result = strInfo.getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                // Only code 10000 counts as success; any other code shows the server's message as
                // an error toast.
                if (resultBean.getCode() == 10000) {
                    // The cast requires allow_receive to be present in the result map as a
                    // Boolean.
                    boolean allow_receive = (boolean) (resultBean.getResult().get("allow_receive"));
                    if (allow_receive == false) {
                        mBottomNavigationView.setVisibility(View.GONE);
                        // Only role 2 calls loadCustomerSetting, so index 1 here is the sea page.
                        // Removing it and notifying the adapter leaves the pager with one page.
                        mFragments.remove(1);
                        mAdapter.notifyDataSetChanged();

                    }

                } else {
                    Toasty.error(CustomerActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                // Connection failure (999) and timeout (998) are each shown as a top snackbar in
                // the primary colour.
                TopSnackbar topSnackbar = TopSnackbar.make(CustomerActivity.this.getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                topSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                topSnackbar.show();
            } else if (msg.what == 998) {
                TopSnackbar topSnackbar = TopSnackbar.make(CustomerActivity.this.getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                topSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                topSnackbar.show();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //检测角色ID，选择布局
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 || UserData.getRoleType(this) == 5) {
            setContentView(R.layout.activity_customer_1);
        } else if (UserData.getRoleType(this) == 2) {
            setContentView(R.layout.activity_customer_2);
        } else {

            setContentView(R.layout.activity_customer_3);
        }
        initView();
        initEvent();

    }


    /**
     * describe：View
     */

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        layRight = findViewById(R.id.layRight);
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.navView);
        mViewPager = (ViewPager) findViewById(R.id.viewPage);
        mFragments = new ArrayList<Fragment>();
        //检测角色ID，选择页面
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 || UserData.getRoleType(this) == 5) {
            tvTitle.setText(R.string.title_customer_assume);
            mFragments.add(CustomerAssumeFragment.newInstance());
            mFragments.add(CustomerSeaFragment.newInstance());
            if (UserData.getRoleType(this) == 1) {
                layRight.setVisibility(View.VISIBLE);
            }
        } else if (UserData.getRoleType(this) == 2) {
            tvTitle.setText(R.string.title_customer_mine);
            mFragments.add(CustomerMineFragment.newInstance());
            mFragments.add(CustomerSeaFragment.newInstance());

            // Only role 2 fetches the claim setting, because it is the only role whose second page
            // can be removed.
            loadCustomerSetting();
        } else {
            tvTitle.setText(R.string.title_customer_mine);
            mFragments.add(CustomerMineFragment.newInstance());
        }

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state.
        mAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, mFragments);
        mViewPager.setAdapter(mAdapter);
        // An offscreen limit equal to the page count keeps every page alive while the user swipes.
        mViewPager.setOffscreenPageLimit(mFragments.size());

    }

    /**
     * describe：获取客户设置（判断是否是允许领取客户）
     */
    private void loadCustomerSetting() {
        // The request runs on its own thread, and the outcome comes back through handler messages.
        Thread thread = new Thread() {
            public void run() {
                Api.getInstance().handleGetCustomerReceiveSetting(handler, CustomerActivity.this);
            }
        };
        thread.start();
    }


    /**
     * describe：事件
     */
    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    finish();
                }

            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    // The menu receives menuHandler, which turns its message code 1 into the
                    // settings screen.
                    CustomerTopMenu customerTopPopMenu =new CustomerTopMenu(v,menuHandler);
                    customerTopPopMenu.showLikePopDownMenu();
                }
            }
        });
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_customer_mine:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.navigation_customer_sea:
                        mViewPager.setCurrentItem(1);
                        break;
                }
                // Returning false leaves the item unchecked here; onPageSelected checks it once
                // the pager moves, so the bar follows the pager.
                return false;
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bar in step with swipes; this relies on the menu having an item for
                // every page position.
                mBottomNavigationView.getMenu().getItem(position).setChecked(true);
                switch (position) {
                    case 0:
                        //检测角色ID，设置标题
                        if (UserData.getRoleType(CustomerActivity.this) == 1 || UserData.getRoleType(CustomerActivity.this) == 4 || UserData.getRoleType(CustomerActivity.this) == 5) {
                            tvTitle.setText(R.string.title_customer_assume);
                        } else if (UserData.getRoleType(CustomerActivity.this) == 2) {
                            tvTitle.setText(R.string.title_customer_mine);
                        }
                        break;
                    case 1:
                        tvTitle.setText(R.string.title_customer_sea);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /***
     * 菜单点击处理：打开客户设置页面
     */
    public Handler menuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Intent customerConfigIntent;
                customerConfigIntent = new Intent(CustomerActivity.this, CustomerConfigActivity.class);
                startActivity(customerConfigIntent);
            }
        }

    };
}
