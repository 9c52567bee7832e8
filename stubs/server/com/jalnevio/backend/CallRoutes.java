/* Part of the backend stand-in (see BackendServer): endpoints of issue 5: calling by SIM, the dial flow shared by all call screens, call records upload. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

final class CallRoutes {
    private CallRoutes() {
    }

    static void register(BackendServer s) {
        // A dial result reported straight for a number of the caller's task or lead list (the lead page's
        // "cancel dialling" reports callStatus 8): the number takes the reported status, length and time.
        s.route("POST", "v1/upload-incoming-dial-result", false, r -> {
            JSONObject phone = s.store.get("phones", r.getInt("phoneId", 0));
            JSONObject task = phone == null ? null : s.store.get("tasks", phone.getIntValue("taskId"));
            if (task == null || task.getIntValue("ownerId") != r.account.id) {
                return BackendServer.fail(BackendServer.FAIL, "号码不存在！");
            }
            phone.put("callStatus", r.getInt("callStatus", phone.getIntValue("callStatus")));
            phone.put("callLen", r.getInt("callLen", 0));
            phone.put("callTime", r.getString("callTime"));
            phone.put("cardSequence", r.getInt("cardSequence", 0));
            return BackendServer.ok(null);
        });
    }
}
