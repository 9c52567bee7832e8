package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.Account;
import com.jalnevio.mvc.ui.track.TrackFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: the lead page, lead lists, imports and data cleaning. */
public class LeadTest extends AppTest {

    /** Stores a lead list of the account with the numbers, as an import would. */
    private int leadList(Account a, String name, String... numbers) {
        int taskId = server.nextId();
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("taskName", name);
        task.put("taskClass", 3);
        task.put("ownerId", a.id);
        task.put("createTime", "2026-12-01 10:00:00");
        task.put("taskStatus", 2);
        task.put("tagGroupId", 0);
        task.put("tagGroupName", "");
        server.store.put("tasks", taskId, task);
        for (String n : numbers) {
            int phoneId = server.nextId();
            JSONObject p = new JSONObject();
            p.put("phoneId", phoneId);
            p.put("taskId", taskId);
            p.put("taskClass", 3);
            p.put("phoneNumber", n);
            p.put("cname", "");
            p.put("company", "");
            p.put("callStatus", 1);
            p.put("callLen", 0);
            p.put("callTime", "");
            p.put("createTime", "2026-12-01 10:00:00");
            p.put("followupContent", "");
            p.put("memo", "");
            p.put("isCustomer", false);
            p.put("isExistAudio", false);
            p.put("tagName", "");
            p.put("tagId", 0);
            p.put("callMode", 0);
            p.put("cardSequence", 0);
            p.put("businessTagNameArray", new com.alibaba.fastjson.JSONArray());
            server.store.put("phones", phoneId, p);
        }
        return taskId;
    }

    private List<JSONObject> phonesOf(int taskId) {
        return server.store.rows("phones", p -> p.getIntValue("taskId") == taskId);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list(TrackFragment f) {
        return f.getView().findViewById(R.id.records_item_list);
    }

    /** Opens the lead page of the main screen and waits for its first load. */
    private TrackFragment leadPage(MainActivity main) {
        TrackFragment f = (TrackFragment) page(main, 2);
        waitUntil("the lead page to load", () -> f.getView().findViewById(R.id.layLoading).getVisibility() != View.VISIBLE
                && !text(f.getView(), R.id.tvRecordCount).isEmpty() || "您尚未导入线索！".equals(lastToast()));
        return f;
    }

    @Test
    public void leadPageShowsTheLatestLeadList() {
        Account a = personalAccount();
        leadList(a, "老线索", "13900000001");
        leadList(a, "五月客户", "13900000011", "13900000012", "13900000013");
        TrackFragment f = leadPage(mainScreen(a));
        View root = f.getView();
        assertEquals("五月客户", text(root, R.id.tvTrackName));
        assertEquals("3", text(root, R.id.tvTrackTotal));
        assertEquals("共3条，已加载3条", text(root, R.id.tvRecordCount));
        assertEquals(3, list(f).getAdapter().getItemCount());
    }

    @Test
    public void leadPageWithoutListsAsksForAnImport() {
        TrackFragment f = leadPage(mainScreen(personalAccount()));
        assertEquals("您尚未导入线索！", lastToast());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tvHelp).getVisibility());
    }
}
