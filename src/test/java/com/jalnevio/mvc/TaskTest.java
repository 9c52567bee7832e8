package com.jalnevio.mvc;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.ui.task.TaskFragment;

import org.junit.Test;

/** Issue 9: my task page, the task list and their numbers. */
public class TaskTest extends AppTest {

    /** A running task of the account with numbers 1390000xxxx; the first `mine` assigned to it. */
    private int task(Account owner, String name, int numbers, int mine) {
        int taskId = server.nextId();
        JSONObject t = new JSONObject();
        t.put("taskId", taskId);
        t.put("taskName", name);
        t.put("taskClass", 1);
        t.put("taskStatus", 3);
        t.put("ownerId", owner.id);
        t.put("getWayType", 1);
        t.put("getNumber", 10);
        t.put("createTime", "2026-12-01 09:00:00");
        server.store.put("tasks", taskId, t);
        for (int i = 0; i < numbers; i++) {
            int phoneId = server.nextId();
            JSONObject p = new JSONObject();
            p.put("phoneId", phoneId);
            p.put("taskId", taskId);
            p.put("taskClass", 1);
            p.put("phoneNumber", String.format("139%08d", phoneId));
            p.put("cname", "客户" + i);
            p.put("createTime", "2026-12-01 09:00:00");
            if (i < mine) {
                p.put("seatId", owner.id);
                p.put("assignTime", "2026-12-02 10:00:00");
            }
            server.store.put("phones", phoneId, p);
        }
        return taskId;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void probe() {
        Account a = personalAccount();
        task(a, "春季回访", 5, 3);
        MainActivity main = mainScreen(a);
        TaskFragment f = (TaskFragment) page(main, 1);
        View v = f.getView();
        waitUntil("list", () -> text(v, R.id.tvRecordCount).startsWith("共"));
        System.out.println("PROBE " + text(v, R.id.tvTaskName) + " " + text(v, R.id.tvRecordCount) + " " + ((RecyclerView) v.findViewById(R.id.records_item_list)).getChildCount()+ " toast " + lastToast());
    }
}
