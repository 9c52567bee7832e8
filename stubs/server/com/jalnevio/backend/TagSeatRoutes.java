/* Part of the backend stand-in (see BackendServer): endpoints for call-result and business tags, seats, statistics. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

final class TagSeatRoutes {
    private TagSeatRoutes() {
    }

    /** The organization an account belongs to: a seat's manager, else the account itself. */
    static int org(Account a) {
        int org = a.data.getIntValue("orgId");
        if (org == 0) org = a.data.getIntValue("managerId");
        return org == 0 ? a.id : org;
    }

    /** The organization's call-result tags (isCustomer false) or customer tags (true), made with the defaults on first use. */
    static List<JSONObject> tags(BackendServer s, Account a, boolean customer) {
        int org = org(a);
        synchronized (s.store) {
            if (s.store.rows("tags", t -> t.getIntValue("orgId") == org).isEmpty()) {
                String[][] defaults = {{"有意向", "#FF5722", "1"}, {"无意向", "#9E9E9E", "0"}, {"未接通", "#607D8B", "0"},
                        {"稍后联系", "#2196F3", "0"}, {"空号", "#795548", "0"}};
                String[][] customerTags = {{"A类客户", "#E91E63", "1"}, {"B类客户", "#FF9800", "0"}, {"C类客户", "#4CAF50", "0"}};
                for (String[][] kind : new String[][][]{defaults, customerTags}) {
                    for (String[] d : kind) {
                        JSONObject t = new JSONObject();
                        t.put("tagId", s.nextId());
                        t.put("orgId", org);
                        t.put("tagName", d[0]);
                        t.put("tagColor", d[1]);
                        t.put("tagIsWilling", "1".equals(d[2]));
                        t.put("tagIsHide", false);
                        t.put("isCustomer", kind == customerTags);
                        s.store.put("tags", t.getIntValue("tagId"), t);
                    }
                }
            }
        }
        // tags of no organization are the system's, shown to every one
        return s.store.rows("tags", t -> (t.getIntValue("orgId") == org || !t.containsKey("orgId") && !t.containsKey("userId"))
                && t.getBooleanValue("isCustomer") == customer);
    }

    /** The seats of the account's organization. */
    static List<Account> seats(BackendServer s, Account a) {
        List<Account> seats = new ArrayList<>();
        for (Account each : s.accounts.values()) {
            if (each.roleType == 2 && org(each) == org(a)) seats.add(each);
        }
        seats.sort((x, y) -> x.id - y.id);
        return seats;
    }

    private static String day(Object callTime) {
        if (callTime instanceof Number) return new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Number) callTime).longValue()));
        String t = String.valueOf(callTime);
        return t.length() >= 10 ? t.substring(0, 10) : t;
    }

    /** Call figures of one seat (or all seats of the organization when seat is null) on the days that match. */
    private static JSONObject figures(BackendServer s, Account manager, Account seat, java.util.function.Predicate<String> days) {
        int effective = 0, connected = 0, willing = 0, seconds = 0;
        int org = org(manager);
        for (JSONObject call : s.store.table("calls").values()) {
            Account caller = s.accounts.get(call.getIntValue("userId"));
            if (caller == null || (seat != null ? caller.id != seat.id : org(caller) != org)) continue;
            if (!days.test(day(call.get("callTime")))) continue;
            effective++;
            int len = call.getIntValue("callLen");
            if (len > 0 || call.getIntValue("callStatus") == 2) connected++;
            seconds += len;
            JSONObject tag = s.store.get("tags", call.getIntValue("tagId"));
            if (tag != null && tag.getBooleanValue("tagIsWilling")) willing++;
        }
        JSONObject f = new JSONObject();
        f.put("effectiveTotal", effective);
        f.put("connectedTotal", connected);
        f.put("willingTotal", willing);
        f.put("calledMinutesTotal", (seconds + 59) / 60);
        f.put("chargedDurationTotal", (seconds + 59) / 60);
        f.put("connectRate", effective == 0 ? 0 : connected * 100 / effective);
        f.put("callLenAvg", connected == 0 ? BigDecimal.ZERO : new BigDecimal(seconds).divide(new BigDecimal(connected), 2, RoundingMode.HALF_UP));
        return f;
    }

    private static JSONObject seatRow(Account seat) {
        JSONObject row = new JSONObject();
        row.put("seatId", seat.id);
        row.put("userId", seat.id);
        row.put("uname", seat.name);
        row.put("seatNum", seat.seatNum);
        row.put("photo", seat.data.getString("photo") == null ? "" : seat.data.getString("photo"));
        row.put("departmentId", seat.data.getIntValue("departmentId"));
        row.put("departmentName", seat.data.getString("departmentName") == null ? "默认部门" : seat.data.getString("departmentName"));
        return row;
    }

    static void register(BackendServer s) {
        // ---- call-result and customer tags ----
        s.route("GET", "v1/list-tag", false, r -> {
            List<JSONObject> rows = tags(s, r.account, Boolean.parseBoolean(r.getString("isCustomer")));
            return list(rows, rows.size());
        });
        s.route("PUT", "v1/tag", false, r -> {
            JSONObject tag = s.store.get("tags", r.getInt("tagId", 0));
            if (tag == null || tag.getIntValue("orgId") != org(r.account)) return fail(20000, "标签不存在！");
            if (r.getString("tagName").isEmpty()) return fail(20000, "请输入标签名称！");
            tag.put("tagName", r.getString("tagName"));
            tag.put("tagIsHide", r.params.getBooleanValue("tagIsHide"));
            if (r.params.containsKey("tagIsWilling")) tag.put("tagIsWilling", r.params.getBooleanValue("tagIsWilling"));
            return ok(tag);
        });

        // ---- business (information) tags ----
        s.route("GET", "v1/organization-business", false, r -> {
            JSONObject result = new JSONObject();
            Account owner = s.accounts.get(org(r.account));
            result.put("businessType", owner == null ? 0 : owner.data.getIntValue("businessType"));
            return ok(result);
        });
        s.route("PUT", "v1/organization-business", false, r -> {
            if (r.account.roleType == 2) return fail(20000, "需要管理员设置所属行业！");
            int type = r.getInt("businessType", 0);
            if (type < 1 || type > 8) return fail(20000, "请选择所属行业！");
            s.accounts.get(org(r.account)).data.put("businessType", type);
            return ok(null);
        });
        s.route("GET", "v1/list-business-tag-options", false, r -> {
            int org = org(r.account);
            JSONArray groups = new JSONArray();
            for (JSONObject g : s.store.rows("businessTagGroups", g -> g.getIntValue("orgId") == org)) {
                JSONObject group = new JSONObject();
                group.put("businessTagGroupId", g.getIntValue("id"));
                group.put("businessTagGroupName", g.getString("name"));
                JSONArray options = new JSONArray();
                for (JSONObject t : s.store.rows("businessTags", t -> t.getIntValue("groupId") == g.getIntValue("id"))) {
                    JSONObject option = new JSONObject();
                    option.put("businessTagId", t.getIntValue("id"));
                    option.put("businessTagName", t.getString("name"));
                    options.add(option);
                }
                group.put("options", options);
                groups.add(group);
            }
            return list(groups, groups.size());
        });
        s.route("POST", "v1/business-tag-group", false, r -> saveGroup(s, r, s.nextId()));
        s.route("PUT", "v1/business-tag-group", false, r -> {
            JSONObject g = s.store.get("businessTagGroups", r.getInt("businessTagGroupId", 0));
            if (g == null || g.getIntValue("orgId") != org(r.account)) return fail(20000, "标签组不存在！");
            return saveGroup(s, r, g.getIntValue("id"));
        });
        s.route("DELETE", "v1/business-tag-group", false, r -> {
            JSONObject g = s.store.get("businessTagGroups", r.getInt("businessTagGroupId", 0));
            if (g == null || g.getIntValue("orgId") != org(r.account)) return fail(20000, "标签组不存在！");
            s.store.table("businessTagGroups").remove(g.getIntValue("id"));
            s.store.table("businessTags").values().removeIf(t -> t.getIntValue("groupId") == g.getIntValue("id"));
            return ok(null);
        });
        s.route("POST", "v1/business-tag", false, r -> saveTag(s, r, s.nextId()));
        s.route("PUT", "v1/business-tag", false, r -> {
            JSONObject t = s.store.get("businessTags", r.getInt("businessTagId", 0));
            if (t == null || t.getIntValue("orgId") != org(r.account)) return fail(20000, "标签不存在！");
            return saveTag(s, r, t.getIntValue("id"));
        });
        s.route("DELETE", "v1/business-tag", false, r -> {
            JSONObject t = s.store.get("businessTags", r.getInt("businessTagId", 0));
            if (t == null || t.getIntValue("orgId") != org(r.account)) return fail(20000, "标签不存在！");
            s.store.table("businessTags").remove(t.getIntValue("id"));
            return ok(null);
        });

        // ---- seats ----
        s.route("GET", "v1/manager-phone-number", false, r -> {
            JSONObject result = new JSONObject();
            result.put("phoneNumber", s.accounts.get(org(r.account)).phone);
            return ok(result);
        });
        s.route("GET", "v1/list-department-options", false, r -> {
            JSONArray rows = new JSONArray();
            JSONObject d = new JSONObject();
            d.put("departmentId", org(r.account));
            d.put("departmentName", "默认部门");
            rows.add(d);
            return list(rows, rows.size());
        });
        s.route("POST", "v1/seat", false, r -> {
            if (r.account.roleType != 1) return fail(20000, "只有管理员可以创建坐席！");
            Account manager = s.accounts.get(org(r.account));
            String seatNum = r.getString("seatNum");
            if (seatNum.isEmpty()) return fail(20000, "请输入坐席号！");
            if (s.findAccount(manager.phone, seatNum) != null) return fail(20000, "坐席号已存在！");
            Account seat = s.addAccount(manager.phone, seatNum, manager.phone.substring(5, 11), 2, manager.organizationType, r.getString("uname"));
            seat.organizationName = manager.organizationName;
            seat.data.put("orgId", manager.id);
            seat.data.put("managerId", manager.id);
            applySeat(seat, r);
            return ok(seatRow(seat));
        });
        s.route("PUT", "v1/seat", false, r -> {
            Account seat = s.accounts.get(r.getInt("userId", 0));
            if (seat == null || seat.roleType != 2 || org(seat) != org(r.account)) return fail(20000, "坐席不存在！");
            seat.name = r.getString("uname");
            applySeat(seat, r);
            return ok(seatRow(seat));
        });
        s.route("GET", "v1/seat-detail", false, r -> {
            Account seat = s.accounts.get(r.getInt("userId", 0));
            if (seat == null || seat.roleType != 2 || org(seat) != org(r.account)) return fail(20000, "坐席不存在！");
            JSONObject row = seatRow(seat);
            row.put("isHide", seat.data.getBooleanValue("isHide"));
            row.put("isMandatoryRecording", seat.data.getBooleanValue("isMandatoryRecording"));
            row.put("isPreventCollision", seat.data.getBooleanValue("isPreventCollision"));
            return ok(row);
        });
        s.route("DELETE", "v1/seat", false, r -> {
            Account seat = s.accounts.get(r.getInt("userId", 0));
            if (seat == null || seat.roleType != 2 || org(seat) != org(r.account)) return fail(20000, "坐席不存在！");
            s.accounts.remove(seat.id);
            return ok(null);
        });
        s.route("POST", "v1/reset-password", false, r -> {
            Account seat = s.accounts.get(r.getInt("userId", 0));
            if (seat == null || seat.roleType != 2 || org(seat) != org(r.account)) return fail(20000, "坐席不存在！");
            seat.password = seat.phone.substring(5, 11);
            return ok(null);
        });
        s.route("GET", "v1/list-seat-realtime", false, r -> {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            JSONArray rows = new JSONArray();
            for (Account seat : seats(s, r.account)) {
                JSONObject row = seatRow(seat);
                JSONObject all = figures(s, r.account, seat, d -> true);
                JSONObject now = figures(s, r.account, seat, today::equals);
                row.put("connectedTotal", all.get("connectedTotal"));
                row.put("calledMinutesTotal", all.get("calledMinutesTotal"));
                row.put("todayConnectedTotal", now.get("connectedTotal"));
                row.put("todayCalledMinutesTotal", now.get("calledMinutesTotal"));
                row.put("todayOnlineDurationTotal", 0);
                row.put("appOnlineStatus", seat.data.containsKey("device"));
                row.put("webOnlineStatus", false);
                row.put("lastCallTime", seat.data.getString("lastCallTime") == null ? "" : seat.data.getString("lastCallTime"));
                row.put("validTo", PayRoutes.expireDate(seat));
                rows.add(row);
            }
            return list(rows, rows.size());
        });

        // ---- statistics ----
        s.route("GET", "v1/list-daily-statistics", false, r -> {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            JSONArray rows = new JSONArray();
            for (Account seat : seats(s, r.account)) {
                JSONObject row = seatRow(seat);
                row.putAll(figures(s, r.account, seat, today::equals));
                rows.add(row);
            }
            return list(rows, rows.size());
        });
        s.route("GET", "v1/list-seat-report", false, r -> {
            int seatId = r.getInt("seatId", 0);
            Account seat = seatId == 0 ? null : s.accounts.get(seatId);
            if (seatId != 0 && (seat == null || org(seat) != org(r.account))) return fail(20000, "坐席不存在！");
            if (r.account.roleType == 2 && seatId != r.account.id) return fail(20000, "只能查看自己的统计！");
            if (seat == null && r.account.roleType != 1) seat = r.account;
            final Account who = seat;
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            JSONObject result = figures(s, r.account, who, today::equals);
            TreeMap<String, Boolean> days = new TreeMap<>();
            for (JSONObject call : s.store.table("calls").values()) {
                String d = day(call.get("callTime"));
                if (!d.equals(today)) days.put(d, true);
            }
            JSONArray history = new JSONArray();
            for (String d : days.descendingKeySet()) {
                JSONObject f = figures(s, r.account, who, d::equals);
                if (f.getIntValue("effectiveTotal") == 0) continue;
                f.put("statisticsDate", d);
                history.add(f);
            }
            result.put("seatHistoryReportArray", history);
            return ok(result);
        });
    }

    private static void applySeat(Account seat, BackendServer.Request r) {
        seat.data.put("departmentId", r.getInt("departmentId", 0));
        seat.data.put("departmentName", "默认部门");
        seat.data.put("isHide", r.params.getBooleanValue("isHide"));
        seat.data.put("isMandatoryRecording", r.params.getBooleanValue("isMandatoryRecording"));
        seat.data.put("isPreventCollision", r.params.getBooleanValue("isPreventCollision"));
    }

    private static JSONObject saveGroup(BackendServer s, BackendServer.Request r, int id) {
        if (r.account.roleType == 2) return fail(20000, "需要管理员设置信息标签！");
        String name = r.getString("businessTagGroupName");
        if (name.isEmpty()) return fail(20000, "请输入标签组名称！");
        JSONObject g = new JSONObject();
        g.put("id", id);
        g.put("orgId", org(r.account));
        g.put("name", name);
        return ok(s.store.put("businessTagGroups", id, g));
    }

    private static JSONObject saveTag(BackendServer s, BackendServer.Request r, int id) {
        if (r.account.roleType == 2) return fail(20000, "需要管理员设置信息标签！");
        JSONObject g = s.store.get("businessTagGroups", r.getInt("businessTagGroupId", 0));
        if (g == null || g.getIntValue("orgId") != org(r.account)) return fail(20000, "标签组不存在！");
        String name = r.getString("businessTagName");
        if (name.isEmpty()) return fail(20000, "请输入标签名称！");
        JSONObject t = new JSONObject();
        t.put("id", id);
        t.put("orgId", g.getIntValue("orgId"));
        t.put("groupId", g.getIntValue("id"));
        t.put("name", name);
        return ok(s.store.put("businessTags", id, t));
    }
}
