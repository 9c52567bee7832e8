/* Part of the backend stand-in (see BackendServer): endpoints of issue 5: the dial flow and call lines. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.ok;

final class CallRoutes {
    private CallRoutes() {
    }

    static void register(BackendServer s) {
        // The intent tags a task's numbers can take: those of the task's tag group ("tags" rows: tagId, tagName, tagColor, tagGroupId).
        s.route("GET", "v1/list-tag-options", false, r -> {
            JSONObject t = s.store.get("tasks", r.getInt("taskId", 0));
            int group = t == null ? 0 : t.getIntValue("tagGroupId");
            List<JSONObject> rows = s.store.rows("tags", g -> group == 0 || g.getIntValue("tagGroupId") == group);
            return BackendServer.list(rows, rows.size());
        });
        // A call result sent straight from a list (e.g. a number set to "cancelled", status 8): one object or an array of them.
        s.route("POST", "v1/upload-incoming-dial-result", false, r -> {
            List<Object> results = new ArrayList<>(r.params.containsKey("list") ? r.getArray("list") : List.of(r.params));
            for (Object o : results) {
                JSONObject call = (JSONObject) JSONObject.toJSON(o);
                JSONObject p = s.store.get("phones", call.getIntValue("phoneId"));
                if (p == null) return fail(20001, "号码不存在！");
                p.put("callStatus", call.getIntValue("callStatus"));
                p.put("callLen", call.getIntValue("callLen"));
                p.put("callTime", call.getString("callTime"));
                p.put("cardSequence", call.getIntValue("cardSequence"));
                p.put("dialSequence", p.getIntValue("dialSequence") + 1);
                int callId = s.nextId();
                call.put("callId", callId);
                call.put("seatId", r.account.id);
                s.store.put("calls", callId, call);
            }
            return ok(null);
        });
    }
}
