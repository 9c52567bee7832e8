/* Part of the backend stand-in (see BackendServer): endpoints for calling by SIM, the dial flow shared by all call screens, call records upload. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

final class CallRoutes {
    private CallRoutes() {
    }

    /** Call types that dial through a callback or AXB line: they need a real 11-digit mobile number. */
    static boolean mobileOnlyLine(int callType) {
        return callType == 3 || callType == 5 || callType == 6 || callType == 7 || callType == 8
                || callType == 9 || callType == 11 || callType == 13 || callType == 14;
    }

    static boolean isMobile(String number) {
        return number != null && number.matches("1[3-9]\\d{9}");
    }

    /** The number row of a phoneId: a task/lead number in "phones", else a customer in "customers". */
    static JSONObject phoneRow(BackendServer s, int phoneId) {
        JSONObject row = s.store.get("phones", phoneId);
        return row != null ? row : s.store.get("customers", phoneId);
    }

    /** The operator of a mobile number (or segment) by its first 3 digits, "" when unknown. */
    static String operator(String number) {
        String head = number.substring(0, 3);
        // In this stub, operators come from fixed prefix lists, and a prefix on none of them gives
        // an empty string, which the phone-operator route reports as unknown.
        if ("134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 198".contains(head)) return "移动";
        if ("130 131 132 145 155 156 166 171 175 176 185 186".contains(head)) return "联通";
        return "133 149 153 173 177 180 181 189 191 199".contains(head) ? "电信" : "";
    }

    static boolean today(JSONObject call) {
        String t = call.getString("callTime");
        return t != null && t.startsWith(LocalDate.now().toString());
    }

    static void register(BackendServer s) {
        // 602: the seat starts a call on a number: a call record is opened, the real number returned
        s.route("POST", "v1/dialing-runtime", false, r -> {
            JSONObject phone = phoneRow(s, r.getInt("phoneId", 0));
            if (phone == null) return fail(BackendServer.FAIL, "号码不存在！");
            int callId = s.nextId();
            JSONObject call = new JSONObject();
            call.put("callId", callId);
            call.put("phoneId", r.getInt("phoneId", 0));
            call.put("taskId", phone.getIntValue("taskId"));
            call.put("taskClass", r.getInt("taskClass", 0));
            call.put("userId", r.account.id);
            call.put("phoneNumber", phone.getString("phoneNumber"));
            call.put("callType", r.getInt("callType", 2));
            call.put("callWay", r.getInt("callWay", 0));
            call.put("callStatus", 0);
            call.put("callTime", RecordRoutes.now());
            s.store.put("calls", callId, call);
            JSONObject result = new JSONObject();
            result.put("taskId", phone.getIntValue("taskId"));
            result.put("phoneType", phone.containsKey("phoneType") ? phone.getIntValue("phoneType") : 1);
            result.put("callId", callId);
            result.put("phoneNumber", phone.getString("phoneNumber"));
            return ok(result);
        });
        // 238: checks the number before dialing; forbid 0 dial, 1 risk, 2 dialed many times today,
        // 3 own blacklist, 4 not valid for the line, 5 connected today, 6 system blacklist
        s.route("POST", "v1/phone-verify", false, r -> {
            String number = r.getString("phoneNumber");
            int forbid = 0;
            for (JSONObject b : s.store.rows("blacklist", b -> number.equals(b.getString("phoneNumber")))) {
                if (b.getIntValue("accountId") == r.account.id
                        || b.getIntValue("scope") == 2 && b.getIntValue("companyId") == RecordRoutes.company(r.account)) forbid = 3;
                else if (b.getIntValue("accountId") == 0 && forbid == 0) forbid = 6;
            }
            if (forbid == 0 && mobileOnlyLine(r.getInt("callType", 2)) && !isMobile(number)) forbid = 4;
            // In this stub, the risk check only matches numbers already stored in the riskNumbers
            // table.
            if (forbid == 0 && !s.store.rows("riskNumbers", x -> number.equals(x.getString("phoneNumber"))).isEmpty())
                forbid = 1;
            if (forbid == 0) {
                List<JSONObject> todays = s.store.rows("calls", c -> number.equals(c.getString("phoneNumber")) && today(c));
                if (todays.stream().anyMatch(c -> c.getIntValue("callStatus") == 2)) forbid = 5;
                else if (todays.size() >= 3) forbid = 2;
            }
            JSONObject result = new JSONObject();
            result.put("forbid", forbid);
            return ok(result);
        });
        // 604: the result of a call: stored on its call record and on the number
        s.route("POST", "v1/upload-dial-result", false, r -> {
            JSONObject call = s.store.get("calls", r.getInt("callId", 0));
            if (call == null || call.getIntValue("userId") != r.account.id) return fail(BackendServer.FAIL, "通话记录不存在！");
            call.put("callStatus", r.getInt("callStatus", 0));
            call.put("callLen", r.getInt("callLen", 0));
            call.put("callTime", r.getString("callTime"));
            call.put("filepath", r.getString("filepath"));
            for (String k : new String[]{"cardSequence", "transferPhoneNumber"})
                if (r.params.containsKey(k)) call.put(k, r.params.get(k));
            JSONObject phone = phoneRow(s, call.getIntValue("phoneId"));
            if (phone != null) {
                phone.put("callStatus", r.getInt("callStatus", 0));
                phone.put("callCount", phone.getIntValue("callCount") + 1);
                phone.put("lastCallTime", r.getString("callTime"));
            }
            return ok(null);
        });
        // 606: the intent tags the seat can mark a number with: the organization's call-result tags,
        // those of the task's tag group when the task names one
        s.route("GET", "v1/list-tag-options", false, r -> {
            JSONObject task = s.store.get("tasks", r.getInt("taskId", 0));
            int group = task == null ? 0 : task.getIntValue("tagGroupId");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : TagSeatRoutes.tags(s, r.account, false)) {
                if (group != 0 && t.getIntValue("tagGroupId") != group) continue;
                JSONObject o = new JSONObject();
                o.put("tagId", t.getIntValue("tagId"));
                o.put("tagName", t.getString("tagName"));
                o.put("tagColor", t.getString("tagColor"));
                rows.add(o);
            }
            return list(rows, rows.size());
        });
        // 626: marks a number with a tag (0 clears it)
        s.route("PUT", "v1/task-phone-tag", false, r -> {
            JSONObject phone = phoneRow(s, r.getInt("phoneId", 0));
            if (phone == null) return fail(BackendServer.FAIL, "号码不存在！");
            int tagId = r.getInt("tagId", 0);
            JSONObject tag = s.store.get("tags", tagId);
            if (tagId != 0 && (tag == null || tag.getIntValue("orgId") != TagSeatRoutes.org(r.account))) return fail(BackendServer.FAIL, "标签不存在！");
            phone.put("tagId", tagId);
            phone.put("tagName", tag == null ? "" : tag.getString("tagName"));
            return ok(null);
        });
        // 113: where a number segment (first 7 digits) belongs and its operator
        s.route("GET", "v1/phone-operator", false, r -> {
            String segment = r.getString("phoneNumber");
            if (!segment.matches("1\\d{6}")) return fail(BackendServer.FAIL, "号段格式错误！");
            String operator = operator(segment).isEmpty() ? "未知" : operator(segment);
            String location = "未知";
            // In this stub, locations come only from rows stored in the numberSegments table, and
            // a segment with no row is answered as unknown.
            for (JSONObject seg : s.store.rows("numberSegments", x -> segment.equals(x.getString("segment"))))
                location = seg.getString("location");
            JSONObject result = new JSONObject();
            result.put("phoneLocation", location);
            result.put("phoneOperator", operator);
            return ok(result);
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
                call.put("userId", r.account.id);
                call.put("phoneNumber", p.getString("phoneNumber"));
                call.put("taskId", p.getIntValue("taskId"));
                s.store.put("calls", callId, call);
            }
            return ok(null);
        });
        // 622 / 623: the call summary of a number (intent tag, memo, business tags).
        s.route("GET", "v1/dial-summary", false, r -> {
            JSONObject p = phoneRow(s, r.getInt("phoneId", 0));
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
            JSONObject p = phoneRow(s, r.getInt("phoneId", 0));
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
