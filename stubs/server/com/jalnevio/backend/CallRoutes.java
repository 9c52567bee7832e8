/* Part of the backend stand-in (see BackendServer): endpoints of issue 5: calling by SIM, the dial flow shared by all call screens, call records upload. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class CallRoutes {
    private CallRoutes() {
    }

    /** A number's calls today (callTime or the time the dial started), of any account. */
    private static List<JSONObject> callsToday(BackendServer s, String number) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return s.store.rows("calls", c -> number.equals(c.getString("phoneNumber"))
                && c.getString("createTime").startsWith(today));
    }

    /** The phone row the account may dial: its own, or any of its company's. */
    private static JSONObject phone(BackendServer s, BackendServer.Request r, int phoneId) {
        JSONObject p = s.store.get("phones", phoneId);
        return p;
    }

    static void register(BackendServer s) {
        // 602: one dial starts: the real number of the phone row, its task and a new call record.
        s.route("POST", "v1/dialing-runtime", false, r -> {
            JSONObject p = phone(s, r, r.getInt("phoneId", 0));
            if (p == null) return BackendServer.fail(BackendServer.FAIL, "号码不存在或已被删除！");
            int callId = s.nextId();
            JSONObject call = new JSONObject();
            call.put("callId", callId);
            call.put("accountId", r.account.id);
            call.put("phoneId", p.getIntValue("phoneId"));
            call.put("taskId", p.getIntValue("taskId"));
            call.put("phoneNumber", p.getString("phoneNumber"));
            call.put("callType", r.getInt("callType", 0));
            call.put("callWay", r.getInt("callWay", 0));
            call.put("callStatus", 0);
            call.put("callLen", 0);
            call.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            s.store.put("calls", callId, call);
            JSONObject out = new JSONObject();
            out.put("phoneNumber", p.getString("phoneNumber"));
            out.put("taskId", p.getIntValue("taskId"));
            out.put("phoneType", p.getIntValue("taskClass"));
            out.put("callId", callId);
            return BackendServer.ok(out);
        });
        // 238: the risk of a number: 3 in the account's blacklist, 5 connected today, 2 dialed 3 times today, else 0.
        s.route("POST", "v1/phone-verify", false, r -> {
            String number = r.getString("phoneNumber");
            if (number.isEmpty()) return BackendServer.fail(BackendServer.FAIL, "号码不能为空！");
            int forbid = 0;
            List<JSONObject> today = callsToday(s, number);
            today.removeIf(c -> c.getIntValue("callStatus") == 0);   // dials not finished yet
            if (!s.store.rows("blacklist", b -> number.equals(b.getString("phoneNumber"))
                    && b.getIntValue("accountId") == r.account.id).isEmpty()) forbid = 3;
            else if (today.stream().anyMatch(c -> c.getIntValue("callStatus") == 2)) forbid = 5;
            else if (today.size() >= 3) forbid = 2;
            JSONObject out = new JSONObject();
            out.put("forbid", forbid);
            return BackendServer.ok(out);
        });
        // 604: the result of a dial (status 2 connected, 3 not connected, 5 risk, 6 blacklist, 8 cancelled).
        s.route("POST", "v1/upload-dial-result", false, r -> {
            JSONObject call = s.store.get("calls", r.getInt("callId", 0));
            if (call == null || call.getIntValue("accountId") != r.account.id)
                return BackendServer.fail(BackendServer.FAIL, "通话记录不存在！");
            for (String k : new String[]{"callStatus", "callLen", "callTime", "cardSequence", "filepath", "transferPhoneNumber"})
                if (r.params.containsKey(k)) call.put(k, r.params.get(k));
            JSONObject p = s.store.get("phones", call.getIntValue("phoneId"));
            if (p != null) {
                p.put("callStatus", call.getIntValue("callStatus"));
                p.put("callCount", p.getIntValue("callCount") + 1);
                p.put("lastCallTime", call.getString("callTime"));
            }
            return BackendServer.ok(new JSONObject());
        });
        // 606: the intent tags to choose from.
        s.route("GET", "v1/list-tag-options", false, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.store.rows("tags", t -> t.getIntValue("accountId") == r.account.id)) {
                JSONObject o = new JSONObject();
                o.put("tagId", t.getIntValue("tagId"));
                o.put("tagName", t.getString("tagName"));
                o.put("tagColor", t.getString("tagColor"));
                rows.add(o);
            }
            return BackendServer.list(rows, rows.size());
        });
        // 626: tags a number with an intent tag.
        s.route("PUT", "v1/task-phone-tag", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phoneId", 0));
            JSONObject t = s.store.get("tags", r.getInt("tagId", 0));
            if (p == null) return BackendServer.fail(BackendServer.FAIL, "号码不存在或已被删除！");
            if (t == null || t.getIntValue("accountId") != r.account.id) return BackendServer.fail(BackendServer.FAIL, "标签不存在！");
            p.put("tagId", t.getIntValue("tagId"));
            p.put("tagName", t.getString("tagName"));
            return BackendServer.ok(new JSONObject());
        });
        // 113: the operator of a number's first 7 digits (by the number segment) and its area if known.
        s.route("GET", "v1/phone-operator", false, r -> {
            String seg = r.getString("phoneNumber");
            if (seg.length() < 3) return BackendServer.fail(BackendServer.FAIL, "号码格式错误！");
            String p3 = seg.substring(0, 3);
            String operator = "134 135 136 137 138 139 147 150 151 152 157 158 159 178 182 183 184 187 188 198".contains(p3) ? "移动"
                    : "130 131 132 145 155 156 166 175 176 185 186".contains(p3) ? "联通"
                    : "133 149 153 173 177 180 181 189 199".contains(p3) ? "电信" : "未知";
            JSONObject area = null;
            for (JSONObject a : s.store.rows("phoneAreas", a -> seg.equals(a.getString("segment")))) area = a;
            JSONObject out = new JSONObject();
            out.put("phoneLocation", area == null ? "未知" : area.getString("location"));
            out.put("phoneOperator", operator);
            return BackendServer.ok(out);
        });
        // 622 / 623: the call summary of a number (intent tag, memo, business tags).
        s.route("GET", "v1/dial-summary", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phoneId", 0));
            if (p == null) return BackendServer.fail(BackendServer.FAIL, "号码不存在或已被删除！");
            JSONObject out = new JSONObject();
            out.put("cname", p.getString("cname") == null ? "" : p.getString("cname"));
            out.put("memo", p.getString("memo") == null ? "" : p.getString("memo"));
            out.put("followupContent", p.getString("followupContent") == null ? "" : p.getString("followupContent"));
            out.put("tagName", p.getString("tagName") == null ? "" : p.getString("tagName"));
            out.put("tagId", p.getIntValue("tagId"));
            JSONArray ids = p.getJSONArray("businessTagIdArray");
            JSONArray names = new JSONArray();
            if (ids == null) ids = new JSONArray();
            for (Object id : ids) {
                JSONObject t = s.store.get("businessTags", ((Number) id).intValue());
                names.add(t == null ? "" : t.getString("tagName"));
            }
            out.put("businessTagIdArray", ids);
            out.put("businessTagNameArray", names);
            return BackendServer.ok(out);
        });
        s.route("POST", "v2/dial-summary", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phoneId", 0));
            if (p == null) return BackendServer.fail(BackendServer.FAIL, "号码不存在或已被删除！");
            int tagId = r.getInt("tagId", 0);
            JSONObject t = s.store.get("tags", tagId);
            if (tagId != 0 && t == null) return BackendServer.fail(BackendServer.FAIL, "标签不存在！");
            if (r.params.containsKey("cname")) p.put("cname", r.getString("cname"));
            p.put("memo", r.getString("memo"));
            p.put("tagId", tagId);
            p.put("tagName", t == null ? "" : t.getString("tagName"));
            p.put("businessTagIdArray", r.getArray("businessTagIdArray"));
            return BackendServer.ok(new JSONObject());
        });
    }
}
