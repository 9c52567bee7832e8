/* Part of the backend stand-in (see BackendServer): endpoints for tasks and their numbers. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.ok;
import static com.jalnevio.backend.BackendServer.page;

/**
 * Tasks ("tasks" by taskId: taskName, memo, taskClass 1 task / 3 lead list, taskStatus 1 empty,
 * 2 waiting, 3 running, 4 paused, 5 done, ownerId, getWayType, getNumber, createTime) and their
 * numbers ("phones" by phoneId: taskId, taskClass, phoneNumber, cname, company, seatId (the account
 * the number is assigned to, 0 unassigned), assignTime, callStatus 1 uncalled, 2 connected,
 * 3 not connected …, callTime, callLen, tagId, tagName, tagColor, intentionStatus 1 willing, businessTagIdArray).
 * A task belongs to the account that made it (a seat's account names its manager in data.managerId).
 */
final class TaskRoutes {
    private TaskRoutes() {
    }

    /** The account whose tasks this account works on: its manager for a seat, else itself. */
    static int owner(Account a) {
        int manager = a.data.getIntValue("managerId");
        return manager > 0 ? manager : a.id;
    }

    static JSONObject task(BackendServer s, Account a, int taskId) {
        JSONObject t = s.store.get("tasks", taskId);
        return t != null && t.getIntValue("ownerId") == owner(a) ? t : null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The numbers of a task, each with the fields a fresh number has filled in. */
    static List<JSONObject> phonesOf(BackendServer s, int taskId) {
        List<JSONObject> phones = s.store.rows("phones", p -> p.getIntValue("taskId") == taskId);
        for (JSONObject p : phones) {
            p.putIfAbsent("callStatus", 1);
            p.putIfAbsent("seatId", 0);
            p.putIfAbsent("assignTime", "");
        }
        return phones;
    }

    /** A number as the lists read it, with the fields a fresh number has. */
    static JSONObject phoneRow(JSONObject p) {
        JSONObject row = new JSONObject();
        row.put("cname", "");
        row.put("company", "");
        row.put("callLen", 0);
        row.put("isCustomer", false);
        row.put("isExistAudio", false);
        row.put("callTime", "");
        row.put("followupContent", "");
        row.put("memo", "");
        row.put("tagName", "");
        row.put("tagColor", "");
        row.put("tagId", 0);
        row.put("intentionStatus", 0);
        row.put("callMode", 0);
        row.put("cardSequence", 0);
        row.put("callStatus", 1);
        row.put("seatId", 0);
        row.put("assignTime", "");
        row.put("businessTagNameArray", new JSONArray());
        row.putAll(p);
        return row;
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : part * 100 / whole;
    }

    static void register(BackendServer s) {
        // The task the account works on: the one asked for, else the one last assigned to it.
        s.route("GET", "v1/assign-task-info", false, r -> {
            int me = r.account.id;
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) {
                String latest = null;
                for (JSONObject p : s.store.rows("phones", p -> p.getIntValue("seatId") == me
                        && p.getIntValue("taskClass") == r.getInt("taskClass", 1))) {
                    JSONObject candidate = task(s, r.account, p.getIntValue("taskId"));
                    String when = p.getString("assignTime") == null ? "" : p.getString("assignTime");
                    if (candidate != null && (latest == null || when.compareTo(latest) >= 0)) {
                        latest = when;
                        t = candidate;
                    }
                }
            }
            if (t == null) {
                JSONObject none = ok(null);
                none.remove("result");
                return none;
            }
            List<JSONObject> phones = phonesOf(s, t.getIntValue("taskId"));
            int mine = 0, called = 0, unassigned = 0;
            String assignTime = "";
            for (JSONObject p : phones) {
                if (p.getIntValue("seatId") == 0) unassigned++;
                if (p.getIntValue("seatId") == me) {
                    mine++;
                    if (p.getIntValue("callStatus") != 1) called++;
                    if (p.getString("assignTime").compareTo(assignTime) > 0) assignTime = p.getString("assignTime");
                }
            }
            JSONObject result = new JSONObject();
            result.put("taskId", t.getIntValue("taskId"));
            result.put("taskName", t.getString("taskName"));
            result.put("taskStatus", t.getIntValue("taskStatus"));
            result.put("phoneTotal", phones.size());
            result.put("assignPhoneTotal", mine);
            result.put("unassignedTotal", unassigned);
            result.put("calledRate", percent(called, mine));
            result.put("assignTime", assignTime);
            return ok(result);
        });

        // The numbers of a task: the account's own, or (with assignStatus, the manager's view) all of them.
        s.route("GET", "v1/list-task-phone", false, r -> {
            if (task(s, r.account, r.getInt("taskId", 0)) == null) return fail(20001, "任务不存在！");
            int me = r.account.id;
            boolean all = r.params.containsKey("assignStatus");
            int assignStatus = r.getInt("assignStatus", 0), seatId = r.getInt("seatId", 0);
            int status = r.getInt("callStatus", 0), tagId = r.getInt("tagId", 0), intention = r.getInt("intentionStatus", 0);
            String cname = r.getString("cname"), number = r.getString("phoneNumber");
            Set<Integer> businessTags = new HashSet<>();
            for (String id : r.getString("businessTagId").split(",")) {
                if (!id.trim().isEmpty()) businessTags.add(Integer.parseInt(id.trim()));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : phonesOf(s, r.getInt("taskId", 0))) {
                JSONObject row = phoneRow(p);
                Account seat = s.accounts.get(row.getIntValue("seatId"));
                row.put("uname", seat == null ? "" : seat.name);   // the assigned seat's name
                if (!all && row.getIntValue("seatId") != me) continue;
                if (assignStatus == 1 && row.getIntValue("seatId") == 0) continue;
                if (assignStatus == 2 && row.getIntValue("seatId") != 0) continue;
                if (seatId > 0 && row.getIntValue("seatId") != seatId) continue;
                if (status != 0 && row.getIntValue("callStatus") != status) continue;
                if (!row.getString("cname").contains(cname) || !row.getString("phoneNumber").contains(number)) continue;
                if (tagId != 0 && row.getIntValue("tagId") != tagId) continue;
                if (intention != 0 && (row.getIntValue("intentionStatus") == 1) != (intention == 1)) continue;   // 2: all but the willing
                if (!businessTags.isEmpty()) {
                    JSONArray ids = row.getJSONArray("businessTagIdArray");
                    boolean any = false;
                    for (int i = 0; ids != null && i < ids.size(); i++) any |= businessTags.contains(ids.getInteger(i));
                    if (!any) continue;
                }
                rows.add(row);
            }
            Comparator<JSONObject> order = "callTime".equals(r.getString("field"))
                    ? Comparator.comparing((JSONObject p) -> p.getString("callTime"))
                    : Comparator.comparingInt((JSONObject p) -> p.getIntValue("phoneId"));
            rows.sort("descend".equals(r.getString("order")) ? order.reversed() : order);
            return page(rows, r);
        });

        // Claiming more numbers of a task under its self-draw rule (getWayType 1 any time, 2 when all claimed are called).
        s.route("POST", "v1/receive-task-phone", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            if (t.getIntValue("taskStatus") == 5) return fail(20002, "任务已完结，不能领取号码！");
            if (t.getIntValue("taskStatus") == 4) return fail(20003, "任务已暂停，不能领取号码！");
            if (t.getJSONArray("pausedSeats") != null && t.getJSONArray("pausedSeats").contains(r.account.id)) {
                return fail(20007, "您在该任务中的外呼已被管理员暂停！");
            }
            int count = t.getIntValue("getNumber");
            if (count == 0) return fail(20004, "该任务禁止坐席领取号码，只能由管理员分配");
            int me = r.account.id;
            List<JSONObject> phones = phonesOf(s, t.getIntValue("taskId"));
            if (t.getIntValue("getWayType") == 2) {
                for (JSONObject p : phones) {
                    if (p.getIntValue("seatId") == me && p.getIntValue("callStatus") == 1) {
                        return fail(20005, "请先将已领取的号码拨打完毕，再领取号码！");
                    }
                }
            }
            String when = now();
            int got = 0;
            for (JSONObject p : phones) {
                if (got < count && p.getIntValue("seatId") == 0) {
                    p.put("seatId", me);
                    p.put("assignTime", when);
                    got++;
                }
            }
            if (got == 0) return fail(20006, "任务已没有可领取的号码！");
            JSONObject reply = ok(null);
            reply.put("message", "成功领取" + got + "个号码！");
            return reply;
        });

        // Returning numbers to the task: a seat its own, the task's owner any.
        s.route("DELETE", "v1/release-task-phone", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            boolean isOwner = t.getIntValue("ownerId") == r.account.id;
            int released = 0;
            for (Object id : r.getArray("phoneIdArray")) {
                JSONObject p = s.store.get("phones", Integer.parseInt(id.toString()));
                if (p == null || p.getIntValue("taskId") != t.getIntValue("taskId")) continue;
                if (!isOwner && p.getIntValue("seatId") != r.account.id) continue;
                p.put("seatId", 0);
                p.put("assignTime", "");
                released++;
            }
            if (released == 0) return fail(20002, "没有可退回的号码！");
            return ok(null);
        });

        // The tasks (or lead lists) of the account, by name, paged, with their counts.
        s.route("GET", "v1/list-task", false, r -> {
            int me = r.account.id, taskClass = r.getInt("taskClass", 1);
            String name = r.getString("taskName");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.store.rows("tasks", t -> t.getIntValue("ownerId") == owner(r.account)
                    && t.getIntValue("taskClass") == taskClass && t.getString("taskName").contains(name))) {
                int mine = 0, unassigned = 0, called = 0, connected = 0;
                List<JSONObject> phones = phonesOf(s, t.getIntValue("taskId"));
                for (JSONObject p : phones) {
                    if (p.getIntValue("seatId") == me) mine++;
                    if (p.getIntValue("seatId") == 0) unassigned++;
                    if (p.getIntValue("callStatus") != 1) called++;
                    if (p.getIntValue("callStatus") == 2) connected++;
                }
                JSONObject row = new JSONObject();
                row.putAll(t);
                row.put("progress", percent(called, phones.size()));
                row.put("taskPhoneTotal", mine);
                row.put("taskUnassignedTotal", unassigned);
                row.put("taskEffectiveTotal", called);
                row.put("taskConnectedTotal", connected);
                row.put("taskConnectedRate", percent(connected, called));
                rows.add(0, row);
            }
            return page(rows, r);
        });

        // A task's knowledge base ("taskLibrary" rows: taskId, title, content, key_words).
        s.route("GET", "task_business_library", false, r -> {
            if (task(s, r.account, r.getInt("task_id", 0)) == null) return fail(20001, "任务不存在！");
            List<JSONObject> rows = s.store.rows("taskLibrary", e -> e.getIntValue("taskId") == r.getInt("task_id", 0));
            return BackendServer.list(rows, rows.size());
        });
        // ---- the task detail screens (TaskDetailActivity and what it opens; nothing in the app reaches them yet) ----
        s.route("POST", "v1/task", false, r -> {
            String name = r.getString("taskName").trim();
            if (name.isEmpty()) return fail(20001, "请输入任务名称！");
            int me = owner(r.account);
            if (!s.store.rows("tasks", t -> t.getIntValue("ownerId") == me && name.equals(t.getString("taskName"))).isEmpty()) {
                return fail(20002, "任务名称已存在！");
            }
            int taskId = s.nextId();
            JSONObject t = new JSONObject();
            t.put("taskId", taskId);
            t.put("taskName", name);
            t.put("memo", r.getString("memo"));
            t.put("tagGroupId", r.getInt("tagGroupId", 0));
            t.put("taskClass", r.getInt("taskClass", 1));
            t.put("taskStatus", 1);
            t.put("ownerId", me);
            t.put("getWayType", 1);
            t.put("getNumber", 40);
            t.put("createTime", now());
            t.put("startTime", "");
            s.store.put("tasks", taskId, t);
            JSONObject result = new JSONObject();
            result.put("taskId", taskId);
            return ok(result);
        });
        s.route("PUT", "v1/task", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            if (r.getString("taskName").trim().isEmpty()) return fail(20002, "请输入任务名称！");
            t.put("taskName", r.getString("taskName").trim());
            if (r.params.containsKey("memo")) t.put("memo", r.getString("memo"));
            if (r.params.containsKey("tagGroupId")) t.put("tagGroupId", r.getInt("tagGroupId", 0));
            return ok(null);
        });
        s.route("GET", "v1/task", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            JSONObject result = new JSONObject();
            result.put("taskName", t.getString("taskName"));
            result.put("memo", t.getString("memo") == null ? "" : t.getString("memo"));
            result.put("tagGroupId", t.getIntValue("tagGroupId"));
            JSONObject group = s.store.get("tagGroups", t.getIntValue("tagGroupId"));
            result.put("tagGroupName", group == null ? "" : group.getString("tagGroupName"));
            return ok(result);
        });
        // Start (3), pause (4), complete (5) or terminate (6) a task.
        s.route("PUT", "v1/task-status", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            int status = r.getInt("taskStatus", 0);
            if (status < 3 || status > 6) return fail(20002, "任务状态错误！");
            if (t.getIntValue("taskStatus") >= 5 && status < 5) return fail(20003, "任务已结束，不能再开启！");
            if (status == 3 && (t.getString("startTime") == null || t.getString("startTime").isEmpty())) t.put("startTime", now());
            t.put("taskStatus", status);
            return ok(null);
        });
        // The figures of a task for its manager.
        s.route("GET", "v1/task-info", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            List<JSONObject> phones = phonesOf(s, t.getIntValue("taskId"));
            int called = 0, willing = 0;
            for (JSONObject p : phones) {
                if (p.getIntValue("callStatus") != 1) called++;
                if (p.getIntValue("intentionStatus") == 1) willing++;
            }
            JSONObject result = new JSONObject();
            result.putAll(t);
            result.putIfAbsent("startTime", "");
            result.put("phoneTotal", phones.size());
            result.put("willingTotal", willing);
            result.put("calledRate", percent(called, phones.size()));
            result.put("willingRate", percent(willing, phones.size()));
            return ok(result);
        });
        // How the task's numbers spread over its intent tags (name, value, color).
        s.route("GET", "v1/task-tag-statistics", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            java.util.Map<String, JSONObject> byTag = new java.util.LinkedHashMap<>();
            for (JSONObject p : phonesOf(s, t.getIntValue("taskId"))) {
                String tag = p.getString("tagName");
                if (tag == null || tag.isEmpty()) continue;
                JSONObject item = byTag.computeIfAbsent(tag, k -> new JSONObject());
                item.put("name", tag);
                item.put("color", p.getString("tagColor") == null ? "#999999" : p.getString("tagColor"));
                item.put("value", item.getIntValue("value") + 1);
            }
            JSONObject result = new JSONObject();
            result.put("tagStatisticsArray", new JSONArray(new ArrayList<>(byTag.values())));
            return ok(result);
        });
        // The self-draw rule of a task: getWayType 1 any time, 2 once the claimed are called; getNumber per claim (0 forbids).
        s.route("GET", "v1/task-receive-setting", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            JSONObject result = new JSONObject();
            result.put("getWayType", t.getIntValue("getWayType"));
            result.put("getNumber", t.getIntValue("getNumber"));
            return ok(result);
        });
        s.route("PUT", "v1/task-receive-setting", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            int way = r.getInt("getWayType", 0), number = r.getInt("getNumber", -1);
            if ((way != 1 && way != 2) || number < 0) return fail(20002, "领取设置错误！");
            t.put("getWayType", way);
            t.put("getNumber", number);
            return ok(null);
        });
        s.route("GET", "v1/task-unassigned-count", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            int unassigned = 0;
            for (JSONObject p : phonesOf(s, t.getIntValue("taskId"))) if (p.getIntValue("seatId") == 0) unassigned++;
            JSONObject result = new JSONObject();
            result.put("taskUnassignedTotal", unassigned);
            return ok(result);
        });
        // Hands unassigned numbers to seats: type 1 evenly over seatIdArray, type 2 assignNumber each (assignDetailArray).
        s.route("POST", "v1/batch-assign-task-phone", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            JSONArray seats = r.getArray("seatIdArray");
            if (seats.isEmpty()) return fail(20002, "请选择坐席！");
            List<JSONObject> free = new ArrayList<>();
            for (JSONObject p : phonesOf(s, t.getIntValue("taskId"))) if (p.getIntValue("seatId") == 0) free.add(p);
            if (free.isEmpty()) return fail(20003, "任务已没有可分配的号码！");
            List<int[]> plan = new ArrayList<>();   // seatId, count
            if (r.getInt("taskPhoneAssignType", 1) == 2) {
                for (Object o : r.getArray("assignDetailArray")) {
                    JSONObject d = (JSONObject) JSONObject.toJSON(o);
                    plan.add(new int[]{d.getIntValue("seatId"), d.getIntValue("assignNumber")});
                }
            } else {
                for (int i = 0; i < seats.size(); i++) {
                    plan.add(new int[]{seats.getIntValue(i), free.size() / seats.size() + (i < free.size() % seats.size() ? 1 : 0)});
                }
            }
            String when = now();
            int next = 0;
            for (int[] seat : plan) {
                for (int n = 0; n < seat[1] && next < free.size(); n++, next++) {
                    free.get(next).put("seatId", seat[0]);
                    free.get(next).put("assignTime", when);
                }
            }
            JSONObject reply = ok(null);
            reply.put("message", "成功分配" + next + "个号码！");
            return reply;
        });
        // The seats working on a task, with their numbers and progress.
        s.route("GET", "v1/list-task-join-seat", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            java.util.Map<Integer, int[]> bySeat = new java.util.TreeMap<>();   // assigned, called
            for (JSONObject p : phonesOf(s, t.getIntValue("taskId"))) {
                if (p.getIntValue("seatId") == 0) continue;
                int[] c = bySeat.computeIfAbsent(p.getIntValue("seatId"), k -> new int[2]);
                c[0]++;
                if (p.getIntValue("callStatus") != 1) c[1]++;
            }
            JSONArray paused = t.getJSONArray("pausedSeats");
            List<JSONObject> rows = new ArrayList<>();
            for (java.util.Map.Entry<Integer, int[]> e : bySeat.entrySet()) {
                Account seat = s.accounts.get(e.getKey());
                JSONObject row = new JSONObject();
                row.put("seatId", e.getKey());
                row.put("uname", seat == null ? "" : seat.name);
                row.put("seatNum", seat == null ? "" : seat.seatNum);
                row.put("photo", "");
                row.put("departmentName", seat == null ? "" : seat.data.getString("departmentName") == null ? "" : seat.data.getString("departmentName"));
                row.put("assignPhoneTotal", e.getValue()[0]);
                row.put("calledRate", percent(e.getValue()[1], e.getValue()[0]));
                row.put("isPaused", paused != null && paused.contains(e.getKey()));
                row.put("appOnlineStatus", false);
                row.put("webOnlineStatus", false);
                rows.add(row);
            }
            return BackendServer.list(rows, rows.size());
        });
        s.route("PUT", "v1/assign-task-pause", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            JSONArray paused = t.getJSONArray("pausedSeats");
            if (paused == null) t.put("pausedSeats", paused = new JSONArray());
            Integer seatId = r.getInt("seatId", 0);
            paused.remove(seatId);
            if (r.params.getBooleanValue("isPaused")) paused.add(seatId);
            return ok(null);
        });
        // Takes a seat's uncalled numbers back into the task.
        s.route("POST", "v1/seat-rollback-task-phone", false, r -> {
            JSONObject t = task(s, r.account, r.getInt("taskId", 0));
            if (t == null) return fail(20001, "任务不存在！");
            int back = 0;
            for (JSONObject p : phonesOf(s, t.getIntValue("taskId"))) {
                if (p.getIntValue("seatId") == r.getInt("seatId", 0) && p.getIntValue("callStatus") == 1) {
                    p.put("seatId", 0);
                    p.put("assignTime", "");
                    back++;
                }
            }
            JSONObject reply = ok(null);
            reply.put("message", "已回收" + back + "个号码！");
            return reply;
        });
    }
}
