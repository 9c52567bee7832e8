/* Part of the backend stand-in (see BackendServer): endpoints for customers, logs, appointments. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;
import static com.jalnevio.backend.BackendServer.page;

/**
 * A customer is a row of "customers" by phoneId (the app's CustomerId), mirrored in "phones" with
 * taskClass 4 so the dial flow finds it. It belongs to a company (the accounts sharing the company
 * phone; a personal account is its own company) and to a seat (seatId, the owner's account id), or
 * to the company's public sea (seatId 0). Follow-up logs are rows of "followups", the timeline rows
 * of "courses", appointments rows of "visits".
 */
public final class CustomerRoutes {
    private CustomerRoutes() {
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The company an account works in: the company phone, or the personal account itself. */
    static String company(Account a) {
        return a.roleType == 3 ? "p" + a.id : "c" + a.phone;
    }

    static boolean manages(Account a) {
        return a.roleType == 1 || a.roleType == 4 || a.roleType == 5;
    }

    /** Stores a new customer of the account (in the sea when seat is null); tests and the create endpoint use this. */
    public static JSONObject addCustomer(BackendServer s, Account a, Account seat, String phoneNumber, String cname, String company, String memo) {
        int id = s.nextId();
        JSONObject row = new JSONObject();
        row.put("phoneId", id);
        row.put("taskId", 0);
        row.put("taskClass", 4);
        row.put("phoneNumber", phoneNumber);
        row.put("cname", cname);
        row.put("company", company);
        row.put("memo", memo);
        row.put("phoneSource", 5);
        row.put("phoneLocation", "");   // no area codes are held, so no city is known
        row.put("phoneOperator", CallRoutes.isMobile(phoneNumber) ? CallRoutes.operator(phoneNumber) : "");
        row.put("visitProgress", 0);
        row.put("tagId", 0);
        row.put("tagName", "");
        row.put("tagColor", "");
        row.put("businessTagIdArray", new JSONArray());
        row.put("businessTagNameArray", new JSONArray());
        row.put("lastFollowupContent", "");
        row.put("createTime", now());
        row.put("transferNumber", 0);
        row.put("visitId", 0);
        row.put("eventId", 0);
        row.put("visitContent", "");
        row.put("visitDatetime", "");
        row.put("variableArray", new JSONArray());
        row.put("companyKey", company(a));
        setSeat(row, seat);
        s.store.put("customers", id, row);
        JSONObject phone = new JSONObject();
        phone.put("phoneId", id);
        phone.put("taskId", 0);
        phone.put("taskClass", 4);
        phone.put("customerId", id);
        phone.put("phoneNumber", phoneNumber);
        phone.put("cname", cname);
        phone.put("company", company);
        s.store.put("phones", id, phone);
        course(s, row, a, 6, "客户加入", "客户“" + phoneNumber + "”加入客户库");
        return row;
    }

    static void setSeat(JSONObject row, Account seat) {
        row.put("seatId", seat == null ? 0 : seat.id);
        row.put("uname", seat == null ? "" : seat.name);
    }

    static JSONObject course(BackendServer s, JSONObject customer, Account a, int type, String title, String content) {
        int id = s.nextId();
        JSONObject c = new JSONObject();
        c.put("courseId", id);
        c.put("phoneId", customer.getIntValue("phoneId"));
        c.put("courseType", type);
        c.put("courseTitle", title);
        c.put("courseContent", content);
        c.put("courseDatetime", now());
        c.put("uname", a.name);
        c.put("sourcePhoneId", customer.getIntValue("phoneId"));
        c.put("sourceCallId", 0);
        c.put("sourceUrl", "");
        return s.store.put("courses", id, c);
    }

    /** The customer the account may see, or null. */
    static JSONObject customer(BackendServer s, BackendServer.Request r) {
        JSONObject row = s.store.get("customers", r.getInt("phoneId", 0));
        if (row == null || !row.getString("companyKey").equals(company(r.account))) return null;
        return row;
    }

    /** The customer the account follows (its own, or any of the company for a manager), or null. */
    static JSONObject owned(BackendServer s, BackendServer.Request r) {
        JSONObject row = customer(s, r);
        if (row == null) return null;
        if (!manages(r.account) && row.getIntValue("seatId") != r.account.id) return null;
        return row;
    }

    static boolean allowReceive(BackendServer s, Account a) {
        Account manager = manager(s, a);
        Boolean allow = manager.data.getBoolean("allow_receive");
        return allow == null || allow;
    }

    static Account manager(BackendServer s, Account a) {
        if (a.roleType == 2) {
            for (Account m : s.accounts.values()) {
                if (m.roleType == 1 && m.phone.equals(a.phone)) return m;
            }
        }
        return a;
    }

    /** The list filters of the customer pages: name, number, stages, customer tag, business tags, seat. */
    static Predicate<JSONObject> filter(BackendServer.Request r) {
        String cname = r.getString("cname");
        String number = r.getString("phoneNumber");
        String stages = r.getString("visitProgress");
        int tagId = r.getInt("tagId", 0);
        String business = r.getString("businessTagId");
        List<String> stageList = stages.isEmpty() ? null : Arrays.asList(stages.split(","));
        List<String> businessList = business.isEmpty() ? null : Arrays.asList(business.split(","));
        return row -> row.getString("cname").contains(cname)
                && row.getString("phoneNumber").contains(number)
                && (stageList == null || stageList.contains(row.getString("visitProgress")))
                && (tagId == 0 || row.getIntValue("tagId") == tagId)
                && (businessList == null || row.getJSONArray("businessTagIdArray").stream()
                .anyMatch(t -> businessList.contains(String.valueOf(t))));
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        Collections.reverse(rows);
        return rows;
    }

    static JSONObject tagRow(BackendServer s, String table, int id) {
        JSONObject t = s.store.get(table, id);
        return t == null ? s.store.get("tags", id) : t;
    }

    static void register(BackendServer s) {
        // ---- company setting: may seats claim customers from the public sea ----
        s.route("GET", "customer_receive_setting", false, r -> {
            JSONObject result = new JSONObject();
            result.put("allow_receive", allowReceive(s, r.account));
            return ok(result);
        });
        s.route("POST", "customer_receive_setting", false, r -> {
            if (r.account.roleType != 1) return fail(20003, "只有管理员可以修改客户设置！");
            if (r.params.getBoolean("allow_receive") == null) return fail(20004, "参数错误！");
            r.account.data.put("allow_receive", r.params.getBooleanValue("allow_receive"));
            return ok(null);
        });

        // ---- lists ----
        s.route("GET", "v1/list-customer-private-sea", false, r -> {
            String key = company(r.account);
            int seatId = manages(r.account) ? r.getInt("seatId", 0) : r.account.id;
            Predicate<JSONObject> f = filter(r);
            return page(newestFirst(s.store.rows("customers", row -> row.getString("companyKey").equals(key)
                    && row.getIntValue("seatId") != 0 && (seatId == 0 || row.getIntValue("seatId") == seatId)
                    && f.test(row))), r);
        });
        s.route("GET", "v1/list-customer-high-sea", false, r -> {
            String key = company(r.account);
            if (r.account.roleType == 2 && !allowReceive(s, r.account)) return fail(20005, "公司未开放客户公海！");
            Predicate<JSONObject> f = filter(r);
            return page(newestFirst(s.store.rows("customers", row -> row.getString("companyKey").equals(key)
                    && row.getIntValue("seatId") == 0 && f.test(row))), r);
        });
        s.route("GET", "v1/list-seat-options", false, r -> {
            List<JSONObject> seats = new ArrayList<>();
            for (Account a : s.accounts.values()) {
                if (a.roleType == 2 && a.phone.equals(r.account.phone)) {
                    JSONObject seat = new JSONObject();
                    seat.put("userId", a.id);
                    seat.put("uname", a.name);
                    seat.put("seatNum", a.seatNum);
                    seats.add(seat);
                }
            }
            seats.sort((a, b) -> Integer.compare(a.getIntValue("userId"), b.getIntValue("userId")));   // in the order they were added
            return list(seats, seats.size());
        });

        // ---- one customer ----
        s.route("POST", "v1/customer", false, r -> {
            String phone = r.getString("phoneNumber").trim();
            if (!phone.matches("\\d{5,20}")) return fail(20006, "请输入正确的电话号码！");
            String key = company(r.account);
            if (!s.store.rows("customers", row -> row.getString("companyKey").equals(key)
                    && row.getString("phoneNumber").equals(phone)).isEmpty()) {
                return fail(20007, "该号码已在客户库中！");
            }
            JSONObject row = addCustomer(s, r.account, manages(r.account) ? null : r.account, phone,
                    r.getString("cname"), r.getString("company"), r.getString("memo"));
            JSONObject result = new JSONObject();
            result.put("phoneId", row.getIntValue("phoneId"));
            JSONObject reply = ok(result);
            reply.put("message", manages(r.account) ? "客户已添加到客户公海！" : "客户已添加到我的客户！");
            return reply;
        });
        s.route("PUT", "v1/customer", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            row.put("cname", r.getString("cname"));
            row.put("company", r.getString("company"));
            row.put("memo", r.getString("memo"));
            if (r.account.roleType != 2 && !r.getString("phoneNumber").isEmpty()) {
                row.put("phoneNumber", r.getString("phoneNumber"));
                s.store.get("phones", row.getIntValue("phoneId")).put("phoneNumber", r.getString("phoneNumber"));
            }
            return ok(null);
        });
        s.route("DELETE", "v1/customer", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            if (r.account.roleType != 1) return fail(20003, "只有管理员可以删除客户！");
            s.store.table("customers").remove(row.getIntValue("phoneId"));
            s.store.table("phones").remove(row.getIntValue("phoneId"));
            JSONObject reply = ok(null);
            reply.put("message", "客户删除成功！");
            return reply;
        });
        s.route("GET", "v1/customer-detail", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            JSONObject result = new JSONObject(row);
            result.put("source", row.get("phoneSource"));
            return ok(result);
        });
        s.route("PUT", "v1/task-phone-variable", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null && customer(s, r) == null) {   // a number of a task or lead list
                row = CallRoutes.phoneRow(s, r.getInt("phoneId", 0));
                if (row == null) return fail(20008, "号码不存在！");
                for (String key : new String[]{"cname", "company", "memo"}) row.put(key, r.getString(key));
                if (row.getJSONArray("variableArray") == null) row.put("variableArray", new JSONArray());
            }
            if (row == null) return fail(20008, "客户不存在！");
            JSONArray defined = row.getJSONArray("variableArray");
            for (Object o : r.getArray("variableArray")) {
                JSONObject v = (JSONObject) o;
                for (Object d : defined) {
                    JSONObject def = (JSONObject) d;
                    if (def.getString("attributeName").equals(v.getString("attributeName"))) {
                        if (def.getBooleanValue("isRequired") && v.getString("attributeValue").isEmpty()) {
                            return fail(20009, "“" + def.getString("attributeName") + "”不允许为空！");
                        }
                        def.put("attributeValue", v.getString("attributeValue"));
                    }
                }
            }
            return ok(null);
        });
        s.route("PUT", "v1/customer-tag", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            int tagId = r.getInt("tagId", 0);
            JSONObject tag = s.store.get("tags", tagId);
            if (tagId != 0 && tag == null) return fail(20010, "标签不存在！");
            row.put("tagId", tagId);
            row.put("tagName", tag == null ? "" : tag.getString("tagName"));
            row.put("tagColor", tag == null ? "" : tag.getString("tagColor"));
            return ok(null);
        });
        s.route("PUT", "v1/customer-business-tag", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            JSONArray ids = new JSONArray();
            JSONArray names = new JSONArray();
            for (Object o : r.getArray("businessTagIdArray")) {
                int id = Integer.parseInt(String.valueOf(o));
                JSONObject tag = tagRow(s, "businessTags", id);
                if (tag == null) return fail(20010, "标签不存在！");
                ids.add(id);
                names.add(tag.getString("tagName") != null ? tag.getString("tagName") : tag.getString("name"));
            }
            row.put("businessTagIdArray", ids);
            row.put("businessTagNameArray", names);
            return ok(null);
        });
        s.route("POST", "v1/task-phone-visit-progress", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            int after = r.getInt("afterVisitProgress", -1);
            if (after < 0 || after > 5) return fail(20004, "参数错误！");
            String[] names = {"未设置", "初访", "意向", "报价", "成交", "作废"};
            course(s, row, r.account, 1, "客户进度变更", "进度由“" + names[row.getIntValue("visitProgress")] + "”变更为“" + names[after] + "”");
            row.put("visitProgress", after);
            return ok(null);
        });

        // ---- sea: claim, assign, release ----
        s.route("POST", "v1/receive-customer", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null && s.store.get("phones", r.getInt("phoneId", 0)) != null) return RecordRoutes.convertToCustomer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            if (row.getIntValue("seatId") != 0) return fail(20011, "该客户已被领取！");
            if (r.account.roleType == 2 && !allowReceive(s, r.account)) return fail(20005, "公司未开放领取公海客户！");
            setSeat(row, r.account);
            row.put("transferNumber", row.getIntValue("transferNumber") + 1);
            course(s, row, r.account, 6, "客户领取", r.account.name + "领取了客户");
            JSONObject result = new JSONObject();
            result.put("phoneId", row.getIntValue("phoneId"));
            JSONObject reply = ok(result);
            reply.put("message", "已成功转入到“我的客户”！");
            return reply;
        });
        s.route("POST", "v1/assign-customer", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            if (r.account.roleType != 1) return fail(20003, "只有管理员可以指派客户！");
            Account seat = s.accounts.get(r.getInt("seatId", 0));
            if (seat == null || seat.roleType != 2 || !seat.phone.equals(r.account.phone)) return fail(20012, "坐席不存在！");
            setSeat(row, seat);
            row.put("transferNumber", row.getIntValue("transferNumber") + 1);
            course(s, row, r.account, 8, "客户分配", "客户分配给" + seat.name);
            JSONObject reply = ok(null);
            reply.put("message", "客户已指派给“" + seat.name + "”！");
            return reply;
        });
        s.route("DELETE", "v1/release-customer", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null || row.getIntValue("seatId") == 0) return fail(20008, "客户不存在！");
            setSeat(row, null);
            course(s, row, r.account, manages(r.account) ? 7 : 5, manages(r.account) ? "客户退回" : "客户释放", "客户回到客户公海");
            JSONObject reply = ok(null);
            reply.put("message", "客户已释放到客户公海！");
            return reply;
        });

        // ---- appointments ----
        s.route("POST", "v1/visit", false, r -> {
            JSONObject row = s.store.get("customers", r.getInt("phoneId", 0));
            if (row == null) row = s.store.get("phones", r.getInt("phoneId", 0));
            if (row == null) return fail(20008, "客户不存在！");
            if (r.getString("visitDatetime").isEmpty()) return fail(20004, "请选择提醒时间！");
            int id = s.nextId();
            JSONObject visit = new JSONObject();
            visit.put("visitId", id);
            visit.put("phoneId", r.getInt("phoneId", 0));
            visit.put("phoneNumber", row.getString("phoneNumber"));
            visit.put("cname", row.getString("cname"));
            visit.put("visitContent", r.getString("visitContent"));
            visit.put("visitDatetime", r.getString("visitDatetime"));
            visit.put("eventId", r.params.getLongValue("eventId"));
            visit.put("remindType", r.getInt("remindType", 2));
            visit.put("taskClass", r.getInt("taskClass", 4));
            visit.put("userId", r.account.id);
            visit.put("uname", r.account.name);
            s.store.put("visits", id, visit);
            row.put("visitId", id);
            row.put("visitContent", visit.getString("visitContent"));
            row.put("visitDatetime", visit.getString("visitDatetime"));
            row.put("eventId", visit.getLongValue("eventId"));
            JSONObject result = new JSONObject();
            result.put("visitId", id);
            return ok(result);
        });
        s.route("DELETE", "v1/visit", false, r -> {
            JSONObject visit = s.store.get("visits", r.getInt("visitId", 0));
            if (visit == null || visit.getIntValue("userId") != r.account.id) return fail(20013, "回访提醒不存在！");
            s.store.table("visits").remove(visit.getIntValue("visitId"));
            JSONObject row = s.store.get("customers", visit.getIntValue("phoneId"));
            if (row != null && row.getIntValue("visitId") == visit.getIntValue("visitId")) {
                row.put("visitId", 0);
                row.put("visitContent", "");
                row.put("visitDatetime", "");
                row.put("eventId", 0);
            }
            JSONObject reply = ok(null);
            reply.put("message", "回访提醒已删除！");
            return reply;
        });
        // 133: the account's reminders (a manager's: the company's customers'), soonest first, with the customer's tag
        s.route("GET", "v1/list-visit", false, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject v : s.store.rows("visits", v -> true)) {
                JSONObject c = s.store.get("customers", v.getIntValue("phoneId"));
                boolean company = manages(r.account) && c != null && c.getString("companyKey").equals(company(r.account));
                if (v.getIntValue("userId") != r.account.id && !company) continue;
                JSONObject row = new JSONObject(new java.util.LinkedHashMap<>(v));
                row.put("tagName", c == null ? "" : c.getString("tagName"));
                row.put("tagColor", c == null ? "" : c.getString("tagColor"));
                rows.add(row);
            }
            rows.sort((a, b) -> a.getString("visitDatetime").compareTo(b.getString("visitDatetime")));
            return page(rows, r);
        });

        // ---- the detail's tabs: calls, follow-up logs, timeline ----
        s.route("GET", "v1/list-customer-call", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            int id = row.getIntValue("phoneId");
            return page(newestFirst(s.store.rows("calls", c -> c.getIntValue("phoneId") == id)), r);
        });
        s.route("GET", "v1/list-customer-followup", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            int id = row.getIntValue("phoneId");
            return page(newestFirst(s.store.rows("followups", f -> f.getIntValue("phoneId") == id)), r);
        });
        s.route("POST", "v1/customer-followup", false, r -> {
            JSONObject row = owned(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            String content = r.getString("followupContent").trim();
            if (content.isEmpty()) return fail(20004, "请输入跟进日志内容！");
            if (content.length() > 200) return fail(20004, "日志内容不能超过200个字哦！");
            int type = r.getInt("followupType", 3);
            if (type < 1 || type > 5) return fail(20004, "参数错误！");
            int id = s.nextId();
            JSONObject log = new JSONObject();
            log.put("followupId", id);
            log.put("phoneId", row.getIntValue("phoneId"));
            log.put("followupContent", content);
            log.put("followupType", type);
            log.put("followupDatetime", now());
            log.put("uname", r.account.name);
            log.put("userId", r.account.id);
            s.store.put("followups", id, log);
            row.put("lastFollowupContent", content);
            row.put("lastFollowupDatetime", log.getString("followupDatetime"));
            JSONObject course = course(s, row, r.account, 2, "跟进日志", content);
            course.put("followupType", type);
            course.put("followupId", id);
            return ok(null);
        });
        s.route("DELETE", "v1/customer-followup", false, r -> {
            JSONObject log = s.store.get("followups", r.getInt("followupId", 0));
            if (log == null || log.getIntValue("phoneId") != r.getInt("phoneId", 0)) return fail(20014, "日志不存在！");
            if (log.getIntValue("userId") != r.account.id && r.account.roleType != 1) return fail(20003, "不能删除别人的日志！");
            s.store.table("followups").remove(log.getIntValue("followupId"));
            s.store.table("courses").values().removeIf(c -> c.getIntValue("followupId") == log.getIntValue("followupId"));
            JSONObject reply = ok(null);
            reply.put("message", "日志删除成功！");
            return reply;
        });
        s.route("GET", "v1/list-customer-course", false, r -> {
            JSONObject row = customer(s, r);
            if (row == null) return fail(20008, "客户不存在！");
            int id = row.getIntValue("phoneId");
            return page(newestFirst(s.store.rows("courses", c -> c.getIntValue("phoneId") == id)), r);
        });
        s.route("DELETE", "v1/customer-course", false, r -> {
            JSONObject course = s.store.get("courses", r.getInt("courseId", 0));
            JSONObject row = course == null ? null : s.store.get("customers", course.getIntValue("phoneId"));
            if (row == null || !row.getString("companyKey").equals(company(r.account))) return fail(20015, "记录不存在！");
            int type = course.getIntValue("courseType");
            if (type != 1 && type != 2) return fail(20016, "该记录不能删除！");
            s.store.table("courses").remove(course.getIntValue("courseId"));
            if (type == 2) s.store.table("followups").remove(course.getIntValue("followupId"));
            return ok(null);
        });
    }
}
