/* Part of the backend stand-in (see BackendServer): endpoints for callback, AXB and SIP lines. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

/*
 * Tables: "callers" (the seat's caller numbers by id: userId, kind "axb" / "cbSystem" / "cbTelecom",
 * caller), "calls" (opened by dialing-runtime; dial adds caller, telX, lineTime), "phones"/"customers"
 * (memo, followupContent; customers: userId owner, 0 = CRM public sea). A line fault a test sets
 * in account.data "lineError" is answered to every dial as the line's message.
 */
final class LineRoutes {
    /** The same callee may be dialed through a callback line only once in this time. */
    static final long SAME_CALLEE_INTERVAL_MS = 30_000;

    private LineRoutes() {
    }

    static boolean callbackLine(int callType) {
        return callType == 3 || callType == 6 || callType == 7 || callType == 8 || callType == 11
                || callType == 13 || callType == 14;
    }

    static List<JSONObject> callers(BackendServer s, Account a, String kind) {
        return s.store.rows("callers", c -> c.getIntValue("userId") == a.id && kind.equals(c.getString("kind")));
    }

    static JSONObject addCaller(BackendServer s, Account a, String kind, String caller) {
        int id = s.nextId();
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("userId", a.id);
        row.put("kind", kind);
        row.put("caller", caller);
        return s.store.put("callers", id, row);
    }

    static JSONObject listCallers(BackendServer s, Account a, String kind) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : callers(s, a, kind)) {
            JSONObject o = new JSONObject();
            o.put("id", c.getIntValue("id"));
            o.put("caller", c.getString("caller"));
            rows.add(o);
        }
        return list(rows, rows.size());
    }

    static JSONObject deleteCaller(BackendServer s, BackendServer.Request r, String kind) {
        JSONObject row = s.store.get("callers", r.getInt("caller_id", 0));
        if (row == null || row.getIntValue("userId") != r.account.id || !kind.equals(row.getString("kind")))
            return fail(BackendServer.FAIL, "号码不存在！");
        s.store.table("callers").remove(row.getIntValue("id"));
        JSONObject o = ok(null);
        o.put("message", "解绑成功！");
        return o;
    }

    static JSONObject okMessage(JSONObject result, String message) {
        JSONObject o = ok(result);
        o.put("message", message);
        return o;
    }

    static void register(BackendServer s) {
        // 209: sends an SMS code to the callback number to be bound
        s.route("GET", "callback_system_calling_number", false, r -> {
            String caller = r.getString("caller");
            if (!CallRoutes.isMobile(caller)) return fail(BackendServer.FAIL, "手机号码格式不正确！");
            String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
            s.smsCodes.put(caller, code);
            return okMessage(null, "验证码已发送！");
        });
        // 210: binds the callback number with its SMS code (result.code 0 = bound)
        s.route("POST", "callback_system_calling_number", false, r -> {
            String caller = r.getString("caller");
            JSONObject result = new JSONObject();
            result.put("caller", caller);
            if (!r.getString("valid_code").equals(s.smsCodes.get(caller))) {
                result.put("code", 1);
                return okMessage(result, "验证码错误！");
            }
            s.smsCodes.remove(caller);
            if (callers(s, r.account, "cbSystem").stream().noneMatch(c -> caller.equals(c.getString("caller"))))
                addCaller(s, r.account, "cbSystem", caller);
            result.put("code", 0);
            return okMessage(result, "绑定成功！");
        });
        s.route("GET", "list_callback_system_calling_number", false, r -> listCallers(s, r.account, "cbSystem"));
        s.route("DELETE", "list_callback_system_calling_number", false, r -> deleteCaller(s, r, "cbSystem"));
        // 252-254: the telecom-pool callback numbers (no SMS code)
        s.route("GET", "list_callback_telecom_calling_number", false, r -> listCallers(s, r.account, "cbTelecom"));
        s.route("POST", "list_callback_telecom_calling_number", false, r -> {
            String caller = r.getString("caller");
            if (!CallRoutes.isMobile(caller)) return fail(BackendServer.FAIL, "手机号码格式不正确！");
            if (callers(s, r.account, "cbTelecom").stream().anyMatch(c -> caller.equals(c.getString("caller"))))
                return fail(BackendServer.FAIL, "该号码已添加！");
            addCaller(s, r.account, "cbTelecom", caller);
            JSONObject result = new JSONObject();
            result.put("caller", caller);
            return okMessage(result, "添加成功！");
        });
        s.route("DELETE", "list_callback_telecom_calling_number", false, r -> deleteCaller(s, r, "cbTelecom"));
        // 246/247: the AXB caller numbers
        s.route("GET", "axb_calling_number", false, r -> listCallers(s, r.account, "axb"));
        s.route("POST", "axb_calling_number", false, r -> {
            String caller = r.getString("caller");
            if (!CallRoutes.isMobile(caller)) return fail(BackendServer.FAIL, "手机号码格式不正确！");
            if (callers(s, r.account, "axb").stream().anyMatch(c -> caller.equals(c.getString("caller"))))
                return fail(BackendServer.FAIL, "该号码已添加！");
            addCaller(s, r.account, "axb", caller);
            return okMessage(null, "添加成功！");
        });

        // 603: connects the call through the seat's line
        s.route("POST", "v1/dial", false, r -> {
            JSONObject call = s.store.get("calls", r.getInt("callId", 0));
            if (call == null || call.getIntValue("userId") != r.account.id) return fail(BackendServer.FAIL, "外呼记录不存在！");
            String lineError = r.account.data.getString("lineError");
            if (lineError != null) return fail(BackendServer.FAIL, lineError);
            int callType = r.getInt("callType", 2);
            String caller = r.getString("caller");
            String callee = r.getString("phoneNumber");
            JSONObject result = new JSONObject();
            if (callType == 5 || callType == 9) {
                if (caller.isEmpty()) return fail(BackendServer.FAIL, "主叫号码未设置！");
                if (callType == 5 && callers(s, r.account, "axb").stream().noneMatch(c -> caller.equals(c.getString("caller"))))
                    return fail(BackendServer.FAIL, "主叫号码" + caller + "未绑定！");
                // the middle number X binds the seat's caller A to the callee B for this call
                String telX = String.format("170%08d", call.getIntValue("callId") % 100000000);
                call.put("telX", telX);
                result.put("telX", telX);
            } else if (callbackLine(callType)) {
                if (caller.isEmpty()) return fail(BackendServer.FAIL, "回拨号码未设置！");
                String kind = callType == 3 ? "cbSystem" : callType == 6 ? "cbTelecom" : null;
                if (kind != null && callers(s, r.account, kind).stream().noneMatch(c -> caller.equals(c.getString("caller"))))
                    return fail(BackendServer.FAIL, "回拨号码" + caller + "未绑定！");
                long now = System.currentTimeMillis();
                boolean recent = !s.store.rows("calls", c -> c.getIntValue("userId") == r.account.id
                        && callee.equals(c.getString("callee")) && now - c.getLongValue("lineTime") < SAME_CALLEE_INTERVAL_MS).isEmpty();
                if (recent) return fail(BackendServer.FAIL, "相同的被叫需间隔30秒后再拨打！");
            } else if (callType == 1) {
                result.put("sipIsPrefix", r.account.data.getBooleanValue("sipIsPrefix"));
            } else {
                return fail(BackendServer.FAIL, "当前线路不支持此外呼方式！");
            }
            call.put("caller", caller);
            call.put("callee", callee);
            call.put("lineTime", System.currentTimeMillis());
            return ok(result);
        });
        // 145: what the SIP line reports for the last call of a number: call_status 1 connected
        // (hangup_type 1), 2 not connected (the number is marked unreachable); kept on the call
        // (callStatus 2 with the seconds from dial to this report, or 3)
        s.route("GET", "call_result", false, r -> {
            int phoneId = r.getInt("phone_id", 0);
            List<JSONObject> calls = s.store.rows("calls", c -> c.getIntValue("userId") == r.account.id
                    && c.getIntValue("phoneId") == phoneId && c.containsKey("lineTime"));
            if (calls.isEmpty()) return fail(BackendServer.FAIL, "没有外呼记录！");
            JSONObject phone = CallRoutes.phoneRow(s, phoneId);
            JSONObject call = calls.get(calls.size() - 1);
            JSONObject result = new JSONObject();
            if (phone != null && phone.getBooleanValue("unreachable")) {
                result.put("call_status", 2);
                call.put("callStatus", 3);
            } else {
                result.put("call_status", 1);
                result.put("hangup_type", 1);
                if (call.getIntValue("callStatus") == 0) call.put("callLen", (System.currentTimeMillis() - call.getLongValue("lineTime")) / 1000);
                call.put("callStatus", 2);
            }
            return ok(result);
        });
        // 700: is the number a CRM customer? 40133 mine, 40134 another seat's, 40135 public sea
        s.route("POST", "v1/crm-customer", false, r -> {
            JSONObject phone = CallRoutes.phoneRow(s, r.getInt("phoneId", 0));
            if (phone == null) return fail(BackendServer.FAIL, "号码不存在！");
            String number = phone.getString("phoneNumber");
            String company = CustomerRoutes.company(r.account);
            for (JSONObject c : s.store.rows("customers", c -> number.equals(c.getString("phoneNumber")) && company.equals(c.getString("companyKey")))) {
                JSONObject result = new JSONObject();
                result.put("phoneId", c.getIntValue("phoneId"));
                result.put("taskClass", 4);
                int owner = c.getIntValue("seatId");
                if (owner == r.account.id) return fail(40133, "此客户正在您的CRM库中跟进").fluentPut("result", result);
                if (owner == 0) return fail(40135, "此客户在CRM公海中").fluentPut("result", result);
                return fail(40134, "该客户已属其他坐席的意向客户");
            }
            return ok(null);
        });
        // 703: a call recording (multipart: callId, phoneId, filepath, file; audioId from 702 when the record
        // detail sends it): kept on the call with the url the app plays and shares; counted for the seat.
        s.route("POST", "v1/upload-audio", false, r -> {
            JSONObject c = s.store.get("calls", r.getInt("callId", 0));
            int phoneId = r.getInt("phoneId", 0);
            if (c == null || (phoneId > 0 && c.getIntValue("phoneId") != phoneId)) return fail(BackendServer.FAIL, "通话记录不存在！");
            if (r.getString("fileBase64").isEmpty()) return fail(BackendServer.FAIL, "录音文件不能为空！");
            if (r.getInt("audioId", 0) > 0 && r.getInt("audioId", 0) != c.getIntValue("audioId")) return fail(BackendServer.FAIL, "录音上传状态已失效，请重新上传！");
            String name = r.getString("fileName");
            String month = new java.text.SimpleDateFormat("yyyy/MM").format(new java.util.Date());
            c.put("audioName", name);
            c.put("audioBase64", r.getString("fileBase64"));
            c.put("audioUrl", System.getProperty("mvc.server.new") + "mobile/v1/audio?audioPath=" + month
                    + "&filename=" + name + "&callType=" + c.getIntValue("callType"));
            r.account.data.put("audioUploads", r.account.data.getIntValue("audioUploads") + 1);
            return okMessage(null, "上传成功！");
        });
    }
}
