package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.backend.CustomerRoutes;

import org.junit.Test;

/** Issue 4: customers — my customers, public sea, assumed customers, detail, edit, logs, appointments. */
public class CustomerTest extends AppTest {

    /** Opens the customer pages from the main screen's home menu (its first item). */
    private CustomerActivity customers(Account account) {
        MainActivity main = mainScreen(account);
        page(main, 0);
        GridView grid = main.findViewById(R.id.gvHome);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return next(main, CustomerActivity.class);
    }

    private JSONObject customer(Account owner, Account seat, String phone, String name) {
        return CustomerRoutes.addCustomer(server, owner, seat, phone, name, "", "");
    }

    private RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void myCustomersListTheAccountsOwnCustomers() {
        Account me = personalAccount();
        Account other = personalAccount();
        customer(me, me, "13900000001", "李四");
        customer(other, other, "13900000002", "王五");
        CustomerActivity screen = customers(me);
        assertEquals("我的客户", text(screen.getWindow().getDecorView(), R.id.tvTitle));
        RecyclerView rv = screen.findViewById(R.id.customer_item_list);
        waitUntil("the list", () -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals("号码：13900000001", text(rv.getChildAt(0), R.id.tvPhone));
        assertEquals("共有 1 位客户，已加载 1 位", text(screen.getWindow().getDecorView(), R.id.tvRecordCount));
    }
}
