/* Part of the backend stand-in (see BackendServer): endpoints for call records, history, SMS templates. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

/**
 * Call records: "calls" by callId (accountId who dialled, phoneId, taskId, phoneNumber, callType, callWay,
 * callStatus 0 while dialling, then 2 connected, 3 not connected …, callLen, callTime, cardSequence, filepath,
 * transferPhoneNumber, audioUrl / audioId once the recording is uploaded); the numbers in "phones" (taskClass
 * 1 task, 2 quick dial, 3 lead list, 4 customer); "tasks" for their names; appointments in "visits"
 * (visitId, phoneId, userId, visitContent, visitDatetime, eventId); "blacklist" rows (phoneNumber, accountId,
 * companyId, scope 1 personal / 2 company; a row of no account is the system's); SMS templates in "templates"
 * (templateId, templateName, template, isPublic, ownerId, companyId). A company is its manager's account id
 * (a seat names it in data.managerId).
 */
final class RecordRoutes {
    private RecordRoutes() {
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int company(Account a) {
        int manager = a.data.getIntValue("managerId");
        return manager > 0 ? manager : a.id;
    }

    private static int caller(JSONObject call) {
        return call.containsKey("accountId") ? call.getIntValue("accountId") : call.getIntValue("userId");
    }

    private static boolean sameCompany(BackendServer s, Account me, int accountId) {
        Account other = s.accounts.get(accountId);
        return other != null && company(other) == company(me);
    }

    /** The number as this account may see it: a seat set to hide numbers sees 138****1234. */
    static String shown(Account a, String number) {
        if (number == null) return "";
        if (a.data.getBooleanValue("isHide") && number.length() >= 7) {
            return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
        }
        return number;
    }

    private static String str(JSONObject row, String key) {
        String v = row == null ? null : row.getString(key);
        return v == null ? "" : v;
    }

    private static String accountName(BackendServer s, int id) {
        Account a = s.accounts.get(id);
        return a == null ? "" : a.name;
    }

    private static String taskName(BackendServer s, JSONObject phone) {
        JSONObject t = s.store.get("tasks", phone.getIntValue("taskId"));
        if (t != null) return str(t, "taskName");
        return phone.getIntValue("taskClass") == 4 ? "我的客户" : phone.getIntValue("taskClass") == 2 ? "快拨" : "";
    }

    /** The finished calls (a result was uploaded) of a number by accounts of this account's company, newest first. */
    private static List<JSONObject> companyCalls(BackendServer s, Account me, String number) {
        List<JSONObject> rows = s.store.rows("calls", c -> number.equals(c.getString("phoneNumber"))
                && c.getIntValue("callStatus") > 0 && sameCompany(s, me, caller(c)));
        rows.sort(Comparator.comparing((JSONObject c) -> str(c, "callTime")).thenComparing(c -> c.getIntValue("callId")).reversed());
        return rows;
    }

    private static JSONObject visitOf(BackendServer s, Account me, int phoneId) {
        JSONObject latest = null;
        for (JSONObject v : s.store.rows("visits", v -> v.getIntValue("phoneId") == phoneId && v.getIntValue("userId") == me.id)) {
            latest = v;
        }
        return latest;
    }

    /** Writes the appointment (or none) onto the number and, for a customer, onto its customer row. */
    private static void markVisit(BackendServer s, int phoneId, JSONObject visit) {
        for (String table : new String[]{"phones", "customers"}) {
            JSONObject row = s.store.get(table, phoneId);
            if (row == null) continue;
            row.put("visitId", visit == null ? 0 : visit.getIntValue("visitId"));
            row.put("visitContent", visit == null ? "" : visit.getString("visitContent"));
            row.put("visitDatetime", visit == null ? "" : visit.getString("visitDatetime"));
            row.put("eventId", visit == null ? 0 : visit.getLongValue("eventId"));
        }
    }

    private static JSONObject call(BackendServer s, int phoneId, int callId) {
        if (callId > 0) {
            JSONObject c = s.store.get("calls", callId);
            return c != null && c.getIntValue("phoneId") == phoneId ? c : null;
        }
        JSONObject latest = null;
        for (JSONObject c : s.store.rows("calls", c -> c.getIntValue("phoneId") == phoneId)) latest = c;
        return latest;
    }

    static void register(BackendServer s) {
        // 621: one number with its latest call (or the call asked for), as the record detail shows it.
        s.route("GET", "v1/task-phone-detail", false, r -> {
            int phoneId = r.getInt("phoneId", 0);
            JSONObject p = s.store.get("phones", phoneId);
            if (p == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            JSONObject c = call(s, phoneId, r.getInt("callId", 0));
            JSONObject out = new JSONObject();
            out.put("taskClass", p.getIntValue("taskClass"));
            out.put("taskId", p.getIntValue("taskId"));
            out.put("taskName", taskName(s, p));
            out.put("callId", c == null ? 0 : c.getIntValue("callId"));
            int status = p.containsKey("callStatus") ? p.getIntValue("callStatus") : 1;
            if (c != null) {
                // a call whose result never came back (the app was closed while dialling) has no callType: the app offers repair
                if (c.getIntValue("callStatus") > 0) {
                    status = c.getIntValue("callStatus");
                    out.put("callType", c.getIntValue("callType"));
                } else if (status <= 1) {
                    status = 7;
                }
                out.put("callLen", c.getIntValue("callLen"));
                out.put("cardSequence", c.getIntValue("cardSequence"));
                out.put("callTime", c.getString("callTime") != null ? c.getString("callTime") : str(c, "createTime"));
                out.put("transferPhoneNumber", str(c, "transferPhoneNumber"));
                out.put("uname", accountName(s, caller(c)));
                out.put("callWay", c.getIntValue("callWay"));
                out.put("audioUrl", c.getString("audioUrl") != null ? c.getString("audioUrl") : str(c, "filepath"));
            } else {
                out.put("callType", 0);
                out.put("callLen", 0);
                out.put("cardSequence", 0);
                out.put("callTime", str(p, "callTime"));
                out.put("transferPhoneNumber", "");
                out.put("uname", "");
                out.put("audioUrl", "");
            }
            out.put("callStatus", status);
            out.put("phoneNumber", shown(r.account, p.getString("phoneNumber")));
            out.put("phoneLocation", p.getString("phoneLocation") == null ? "未知" : p.getString("phoneLocation"));
            out.put("phoneOperator", p.getString("phoneOperator") == null ? "未知" : p.getString("phoneOperator"));
            out.put("cname", str(p, "cname"));
            out.put("company", str(p, "company"));
            out.put("isCustomer", p.getBooleanValue("isCustomer") || p.getIntValue("taskClass") == 4);
            out.put("followupContent", str(p, "followupContent"));
            out.put("memo", str(p, "memo"));
            JSONArray ids = p.getJSONArray("businessTagIdArray");
            JSONArray names = new JSONArray();
            if (ids == null) ids = new JSONArray();
            for (Object id : ids) {
                JSONObject t = s.store.get("businessTags", ((Number) id).intValue());
                names.add(t == null ? "" : t.getString(t.containsKey("businessTagName") ? "businessTagName" : "tagName"));
            }
            out.put("businessTagIdArray", ids);
            out.put("businessTagNameArray", names);
            JSONObject v = visitOf(s, r.account, phoneId);
            out.put("visitContent", v == null ? "" : v.getString("visitContent"));
            out.put("visitDatetime", v == null ? "" : v.getString("visitDatetime"));
            out.put("eventId", v == null ? 0 : v.getIntValue("eventId"));
            out.put("visitId", v == null ? 0 : v.getIntValue("visitId"));
            out.put("tagName", str(p, "tagName"));
            out.put("tagId", p.getIntValue("tagId"));
            return ok(out);
        });
        // 609: the customer's variables (task columns or customer fields) of a number.
        s.route("GET", "v1/task-phone-variable", false, r -> {
            int phoneId = r.getInt("phoneId", 0);
            JSONObject p = s.store.get("customers", phoneId);
            if (p == null) p = s.store.get("phones", phoneId);
            if (p == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            JSONObject out = new JSONObject();
            out.put("phoneId", phoneId);
            out.put("cname", str(p, "cname"));
            out.put("phoneNumber", shown(r.account, p.getString("phoneNumber")));
            out.put("company", str(p, "company"));
            out.put("memo", str(p, "memo"));
            out.put("variableArray", p.getJSONArray("variableArray") == null ? new JSONArray() : p.getJSONArray("variableArray"));
            return ok(out);
        });
        // 131: every call of a number in the company (other tasks and seats included).
        s.route("GET", "v1/list-history-task-call", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phoneId", 0));
            String number = p != null ? p.getString("phoneNumber") : r.getString("phoneNumber").trim();
            if (number == null || number.isEmpty()) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : companyCalls(s, r.account, number)) {
                JSONObject o = new JSONObject();
                o.put("callId", c.getIntValue("callId"));
                o.put("callTime", str(c, "callTime"));
                o.put("uname", accountName(s, caller(c)));
                o.put("callType", c.getIntValue("callType"));
                o.put("cardSequence", c.getIntValue("cardSequence"));
                o.put("callStatus", c.getIntValue("callStatus"));
                o.put("callLen", c.getIntValue("callLen"));
                rows.add(o);
            }
            return list(rows, rows.size());
        });
        // 107: anti-collision look-up: the company's calls of a number with the task and seat that made them.
        s.route("GET", "v1/list-clash-phone", false, r -> {
            String number = r.getString("phoneNumber").trim();
            if (number.length() < 3) return fail(BackendServer.FAIL, "请输入完整的电话号码！");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : companyCalls(s, r.account, number)) {
                JSONObject p = s.store.get("phones", c.getIntValue("phoneId"));
                JSONObject o = new JSONObject();
                o.put("cname", str(p, "cname"));
                o.put("phoneNumber", shown(r.account, number));
                o.put("taskName", p == null ? "" : taskName(s, p));
                o.put("uname", accountName(s, caller(c)));
                o.put("callTime", str(c, "callTime"));
                o.put("callStatus", c.getIntValue("callStatus"));
                rows.add(o);
            }
            return list(rows, rows.size());
        });
        // 135 (old server): the real number behind a hidden one.
        s.route("GET", "real_phone_number", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phone_id", 0));
            if (p == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            JSONObject out = new JSONObject();
            out.put("phone_number", p.getString("phoneNumber"));
            return ok(out);
        });
        // 126: puts a number on the blacklist: the personal one for a personal account, else the company's.
        s.route("POST", "v1/blacklist", false, r -> {
            JSONObject p = s.store.get("phones", r.getInt("phoneId", 0));
            if (p == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            String number = p.getString("phoneNumber");
            int scope = r.account.roleType == 3 ? 1 : 2;
            boolean listed = !s.store.rows("blacklist", b -> number.equals(b.getString("phoneNumber"))
                    && (b.getIntValue("accountId") == r.account.id
                    || b.getIntValue("scope") == 2 && b.getIntValue("companyId") == company(r.account))).isEmpty();
            if (listed) return fail(BackendServer.FAIL, "该号码已在黑名单中！");
            int id = s.nextId();
            JSONObject b = new JSONObject();
            b.put("blacklistId", id);
            b.put("phoneNumber", number);
            b.put("accountId", r.account.id);
            b.put("companyId", company(r.account));
            b.put("scope", scope);
            b.put("createTime", now());
            s.store.put("blacklist", id, b);
            return ok(new JSONObject());
        });
        // 701: converts a dialled number into a customer of this account.
        // 505 (old server): the recording file (a path on the phone) of a number's latest call.
        s.route("PATCH", "filepath", false, r -> {
            int phoneId = r.getInt("phone_id", 0);
            if (s.store.get("phones", phoneId) == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
            JSONObject c = call(s, phoneId, 0);
            if (c == null) return fail(BackendServer.FAIL, "该号码还没有通话记录！");
            if (r.getString("filepath").isEmpty()) return fail(BackendServer.FAIL, "录音文件路径不能为空！");
            c.put("filepath", r.getString("filepath"));
            c.remove("audioUrl");
            c.remove("audioId");
            return ok(new JSONObject());
        });
        // 702: whether a call's recording still has to be uploaded: a new audioId, or 0 when it has been.
        s.route("GET", "v1/verify-audio-upload-status", false, r -> {
            JSONObject c = s.store.get("calls", r.getInt("callId", 0));
            if (c == null) return fail(BackendServer.FAIL, "通话记录不存在！");
            JSONObject out = new JSONObject();
            if (c.getString("audioUrl") != null) {
                out.put("audioId", 0);
            } else {
                if (c.getIntValue("audioId") == 0) c.put("audioId", s.nextId());
                out.put("audioId", c.getIntValue("audioId"));
            }
            return ok(out);
        });
        // 601: a number typed or scanned outside any task goes into the account's quick-dial list ("快拨").
        s.route("POST", "v1/dialing-task-phone", false, r -> {
            String number = r.getString("phoneNumber").replaceAll("[\\s-]", "");
            if (!number.matches("\\d{3,20}")) return fail(BackendServer.FAIL, "号码格式不正确！");
            JSONObject p = null;
            for (JSONObject row : s.store.rows("phones", x -> x.getIntValue("taskClass") == 2
                    && x.getIntValue("seatId") == r.account.id && number.equals(x.getString("phoneNumber")))) p = row;
            if (p == null) {
                int id = s.nextId();
                p = new JSONObject();
                p.put("phoneId", id);
                p.put("taskId", 0);
                p.put("taskClass", 2);
                p.put("phoneNumber", number);
                p.put("cname", "");
                p.put("seatId", r.account.id);
                p.put("callStatus", 1);
                p.put("createTime", now());
                s.store.put("phones", id, p);
            }
            JSONObject out = new JSONObject();
            out.put("phoneNumber", p.getString("phoneNumber"));
            out.put("phoneId", p.getIntValue("phoneId"));
            out.put("taskClass", 2);
            return ok(out);
        });

        // ---- SMS templates: a company's public ones (kept by its managers) and each account's own ----
        s.route("GET", "v1/list-sms-template", false, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.store.rows("templates", t -> visible(t, r.account))) {
                JSONObject o = new JSONObject();
                o.put("templateId", t.getIntValue("templateId"));
                o.put("templateName", t.getString("templateName"));
                o.put("template", t.getString("template"));
                o.put("isPublic", t.getBooleanValue("isPublic"));
                rows.add(o);
            }
            return list(rows, rows.size());
        });
        s.route("POST", "v1/sms-template", false, r -> {
            JSONObject err = checkTemplate(s, r, 0);
            if (err != null) return err;
            boolean isPublic = r.params.getBooleanValue("isPublic");
            if (isPublic && !manager(r.account)) return fail(BackendServer.FAIL, "只有管理员可以添加公共模板！");
            int id = s.nextId();
            JSONObject t = new JSONObject();
            t.put("templateId", id);
            t.put("templateName", r.getString("templateName"));
            t.put("template", r.getString("template"));
            t.put("isPublic", isPublic);
            t.put("ownerId", r.account.id);
            t.put("companyId", company(r.account));
            t.put("createTime", now());
            s.store.put("templates", id, t);
            JSONObject reply = ok(new JSONObject());
            reply.put("message", "短信模板添加成功！");
            return reply;
        });
        s.route("PUT", "v1/sms-template", false, r -> {
            JSONObject t = s.store.get("templates", r.getInt("templateId", 0));
            if (t == null || !visible(t, r.account)) return fail(BackendServer.FAIL, "短信模板不存在！");
            if (!editable(t, r.account)) return fail(BackendServer.FAIL, "此模板由管理员负责修改哦！");
            JSONObject err = checkTemplate(s, r, t.getIntValue("templateId"));
            if (err != null) return err;
            t.put("templateName", r.getString("templateName"));
            t.put("template", r.getString("template"));
            JSONObject reply = ok(new JSONObject());
            reply.put("message", "短信模板修改成功！");
            return reply;
        });
        s.route("DELETE", "v1/sms-template", false, r -> {
            JSONObject t = s.store.get("templates", r.getInt("templateId", 0));
            if (t == null || !visible(t, r.account)) return fail(BackendServer.FAIL, "短信模板不存在！");
            if (!editable(t, r.account)) return fail(BackendServer.FAIL, "此模板由管理员负责维护，无法删除！");
            s.store.table("templates").remove(t.getIntValue("templateId"));
            JSONObject reply = ok(new JSONObject());
            reply.put("message", "短信模板删除成功！");
            return reply;
        });
    }

    /** Roles that keep a company's public templates: 1 manager, 4 supervisor, 5. */
    private static boolean manager(Account a) {
        return a.roleType == 1 || a.roleType == 4 || a.roleType == 5;
    }

    private static boolean visible(JSONObject t, Account a) {
        return t.getIntValue("ownerId") == a.id || t.getBooleanValue("isPublic") && t.getIntValue("companyId") == company(a);
    }

    private static boolean editable(JSONObject t, Account a) {
        return t.getBooleanValue("isPublic") ? manager(a) && t.getIntValue("companyId") == company(a) : t.getIntValue("ownerId") == a.id;
    }

    private static JSONObject checkTemplate(BackendServer s, BackendServer.Request r, int self) {
        String name = r.getString("templateName").trim();
        String content = r.getString("template");
        if (name.isEmpty()) return fail(BackendServer.FAIL, "请输入模板名称！");
        if (name.length() > 50) return fail(BackendServer.FAIL, "模板名称不能多于50个字符！");
        if (content.isEmpty()) return fail(BackendServer.FAIL, "请输入模板内容！");
        if (content.length() > 600) return fail(BackendServer.FAIL, "模板内容不能多于600个字符！");
        boolean taken = !s.store.rows("templates", t -> t.getIntValue("templateId") != self && visible(t, r.account)
                && name.equals(t.getString("templateName"))).isEmpty();
        if (taken) return fail(BackendServer.FAIL, "模板名称“" + name + "”已存在！");
        return null;
    }

    /** 701 for a dialled number (not yet a customer): it becomes a customer of this account. */
    static JSONObject convertToCustomer(BackendServer s, BackendServer.Request r) {
        int phoneId = r.getInt("phoneId", 0);
        JSONObject p = s.store.get("phones", phoneId);
        if (p == null) return fail(BackendServer.FAIL, "号码不存在或已被删除！");
        String number = p.getString("phoneNumber");
        boolean already = p.getBooleanValue("isCustomer") || !s.store.rows("customers", c -> number.equals(c.getString("phoneNumber"))
                && c.getIntValue("seatId") == r.account.id).isEmpty();
        if (already) return fail(BackendServer.FAIL, "该号码已经是您的客户了！");
        int id = s.nextId();
        JSONObject c = new JSONObject();
        c.put("phoneId", id);
        c.put("customerId", id);
        c.put("taskClass", 4);
        c.put("taskId", 0);
        c.put("phoneNumber", number);
        c.put("cname", str(p, "cname"));
        c.put("company", str(p, "company"));
        c.put("memo", str(p, "memo"));
        c.put("companyKey", CustomerRoutes.company(r.account));
        c.put("seatId", r.account.id);
        c.put("fromPhoneId", phoneId);
        c.put("variableArray", p.getJSONArray("variableArray") == null ? new JSONArray() : p.getJSONArray("variableArray"));
        c.put("createTime", now());
        s.store.put("customers", id, c);
        JSONObject mirror = new JSONObject();
        mirror.putAll(c);
        s.store.put("phones", id, mirror);
        p.put("isCustomer", true);
        JSONObject out = new JSONObject();
        out.put("phoneId", id);
        return ok(out);
    }
}
