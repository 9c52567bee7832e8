/* Part of the backend stand-in (see BackendServer): endpoints for leads, imports, data cleaning. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.backend.BackendServer.Request;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Lead lists are tasks of taskClass 3 in "tasks" (taskId, taskName, taskClass, ownerId, createTime, tagGroupId,
 * tagGroupName, taskStatus); their numbers are rows of "phones" (phoneId, taskId, taskClass, phoneNumber, cname,
 * company, callStatus 1 new …, washed). Imports, cleanings and area generations are jobs in "cloudTasks"
 * (cloudTaskId, cloudTaskStatus 1 running / 2 done / 3 failed, message), finished when they are asked for.
 * The cleaning balance is the account's data "cleanBalance" (0 until bought).
 */
final class LeadRoutes {
    private static final Pattern DIGITS = Pattern.compile("\\d{5,}");

    private LeadRoutes() {
    }

    static void register(BackendServer s) {
        // ---- lead lists and their numbers ----
        leads(s, "GET", "v1/task-info", r -> {
            JSONObject task = r.getInt("taskId", 0) == 0
                    ? latestTask(s, r.account, r.getInt("taskClass", 3)) : ownTask(s, r);
            JSONObject reply = BackendServer.ok(null);
            if (task == null) {
                reply.remove("result");   // no lead list yet: result null
                return reply;
            }
            List<JSONObject> phones = phonesOf(s, task);
            int called = 0, willing = 0;
            for (JSONObject p : phones) {
                if (p.getIntValue("callStatus") != 1) called++;
                if (p.getIntValue("intentionStatus") == 1) willing++;
            }
            JSONObject info = new JSONObject(new LinkedHashMap<>());
            info.put("taskId", task.getIntValue("taskId"));
            info.put("taskName", task.getString("taskName"));
            info.put("phoneTotal", phones.size());
            info.put("willingTotal", willing);
            info.put("calledRate", phones.isEmpty() ? 0 : called * 100 / phones.size());
            info.put("willingRate", phones.isEmpty() ? 0 : willing * 100 / phones.size());
            return BackendServer.ok(info);
        });
        leads(s, "GET", "v1/list-task-phone", r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "线索不存在！");
            int status = r.getInt("callStatus", 0);
            int intention = r.getInt("intentionStatus", 0);
            int tagId = r.getInt("tagId", 0);
            String cname = r.getString("cname");
            String number = r.getString("phoneNumber");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : phonesOf(s, task)) {
                if (status != 0 && p.getIntValue("callStatus") != status) continue;
                if (intention != 0 && p.getIntValue("intentionStatus") != intention) continue;
                if (tagId != 0 && p.getIntValue("tagId") != tagId) continue;
                if (!cname.isEmpty() && !p.getString("cname").contains(cname)) continue;
                if (!number.isEmpty() && !p.getString("phoneNumber").contains(number)) continue;
                rows.add(p);
            }
            String field = "callTime".equals(r.getString("field")) ? "callTime" : "phoneId";
            Comparator<JSONObject> order = Comparator.comparing(p -> String.format("%20s", p.getString(field)));
            rows.sort("ascend".equals(r.getString("order")) ? order : order.reversed());
            return BackendServer.page(rows, r);
        });
        s.route("DELETE", "v1/task-phone", false, r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "线索不存在！");
            int removed = 0;
            for (Object id : r.getArray("phoneIdArray")) {
                JSONObject p = s.store.get("phones", ((Number) id).intValue());
                if (p != null && p.getIntValue("taskId") == task.getIntValue("taskId")) {
                    s.store.table("phones").remove(p.getIntValue("phoneId"));
                    removed++;
                }
            }
            if (removed == 0) return BackendServer.fail(BackendServer.FAIL, "没有可删除的号码！");
            JSONObject reply = BackendServer.ok(null);
            reply.put("message", "已删除" + removed + "个号码！");
            return reply;
        });

        // ---- lead list picker, edit, delete ----
        leads(s, "GET", "v1/list-task", r -> {
            int taskClass = r.getInt("taskClass", 1);
            String name = r.getString("taskName");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.store.rows("tasks", t -> t.getIntValue("ownerId") == r.account.id
                    && t.getIntValue("taskClass") == taskClass && t.getString("taskName").contains(name))) {
                rows.add(0, taskRow(s, t));   // newest first
            }
            return BackendServer.page(rows, r);
        });
        s.route("DELETE", "v1/task", false, r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "线索不存在！");
            int id = task.getIntValue("taskId");
            s.store.table("tasks").remove(id);
            s.store.table("phones").values().removeIf(p -> p.getIntValue("taskId") == id);
            JSONObject reply = BackendServer.ok(null);
            reply.put("message", "删除成功！");
            return reply;
        });
        leads(s, "GET", "v1/task", r -> {
            JSONObject task = ownTask(s, r);
            return task == null ? BackendServer.fail(BackendServer.FAIL, "线索不存在！") : BackendServer.ok(task);
        });
        leads(s, "PUT", "v1/task", r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "线索不存在！");
            String name = r.getString("taskName").trim();
            if (name.isEmpty()) return BackendServer.fail(BackendServer.FAIL, "名称不能为空！");
            JSONObject group = r.params.containsKey("tagGroupId") ? s.store.get("tagGroups", r.getInt("tagGroupId", 0)) : null;
            if (r.params.containsKey("tagGroupId") && (group == null || group.getIntValue("ownerId") != r.account.id)) {
                return BackendServer.fail(BackendServer.FAIL, "标签组不存在！");
            }
            task.put("taskName", name);
            if (group != null) {
                task.put("tagGroupId", group.getIntValue("tagGroupId"));
                task.put("tagGroupName", group.getString("tagGroupName"));
            }
            if (r.params.containsKey("memo")) task.put("memo", r.getString("memo"));
            JSONObject reply = BackendServer.ok(null);
            reply.put("message", "保存成功！");
            return reply;
        });
        s.route("GET", "v1/list-tag-group-options", false, r -> {
            defaultTagGroup(s, r.account);
            List<JSONObject> groups = s.store.rows("tagGroups", g -> g.getIntValue("ownerId") == r.account.id);
            return BackendServer.list(groups, groups.size());
        });

        // ---- imports ----
        s.route("POST", "v1/enter-task-phone", false, r -> {
            List<String[]> rows = new ArrayList<>();
            for (Object n : r.getArray("taskPhoneArray")) rows.add(new String[]{"", String.valueOf(n), ""});
            return importRows(s, r, rows, "线索" + new SimpleDateFormat("MMdd-HHmmss").format(new Date()));
        });
        s.route("POST", "v2/upload-task-phone", false, r -> {
            byte[] file = Base64.getDecoder().decode(r.getString("fileBase64"));
            String fileName = r.getString("fileName").replaceAll(".*/", "").replaceAll("\\.[^.]*$", "");
            List<String[]> rows = new ArrayList<>();
            try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(file))) {
                Sheet sheet = book.getSheetAt(Math.max(0, r.getInt("sheetIndex", 1) - 1));
                DataFormatter format = new DataFormatter();
                int phoneCol = r.getInt("phoneNumberCellIndex", 1) - 1;
                int nameCol = r.getInt("cnameCellIndex", 0) - 1;
                int companyCol = r.getInt("companyCellIndex", 0) - 1;
                for (Row row : sheet) {
                    if (row.getRowNum() == sheet.getFirstRowNum() && "1".equals(r.getString("isHasHeader"))) continue;
                    rows.add(new String[]{cell(format, row, nameCol), cell(format, row, phoneCol), cell(format, row, companyCol)});
                }
            } catch (Exception e) {
                return BackendServer.fail(BackendServer.FAIL, "文件格式有误，无法读取！");
            }
            return importRows(s, r, rows, fileName.isEmpty() ? "线索" : fileName);
        });
        s.route("GET", "v1/upload-result", false, r -> cloudResult(s, r));
        s.route("POST", "v1/ocr", false, r -> {
            byte[] image;
            try {
                image = Base64.getDecoder().decode(r.getString("imageBase64"));
            } catch (IllegalArgumentException e) {
                return BackendServer.fail(BackendServer.FAIL, "图片数据有误！");
            }
            if (image.length == 0) return BackendServer.fail(BackendServer.FAIL, "图片为空！");
            JSONArray lines = new JSONArray();
            for (String line : imageText(image).split("\\r?\\n")) {
                if (DIGITS.matcher(line).find()) lines.add(line.trim());
            }
            JSONObject result = new JSONObject();
            result.put("lineText", lines);
            return BackendServer.ok(result);
        });

        // ---- numbers by area ----
        s.route("POST", "v1/task-phone-area-generate", false, r -> {
            String city = r.getString("phoneLocCity").trim();
            int limit = r.getInt("limitNumber", 0);
            if (city.isEmpty()) return BackendServer.fail(BackendServer.FAIL, "请选择地区！");
            if (limit <= 0 || limit > 2000) return BackendServer.fail(BackendServer.FAIL, "号码数量不正确！");
            Set<String> numbers = new HashSet<>();
            Random random = new Random();
            int segment = Math.abs(city.hashCode()) % 10000;
            String[] carriers = {"135", "138", "139", "150", "158", "186", "188", "189"};
            while (numbers.size() < limit) {
                numbers.add(carriers[random.nextInt(carriers.length)] + String.format("%04d%04d", segment, random.nextInt(10000)));
            }
            List<String[]> rows = new ArrayList<>();
            for (String n : numbers) rows.add(new String[]{"", n, ""});
            r.params.put("isGlobalFilter", false);
            JSONObject reply = importRows(s, r, rows, city + "号码");
            if (reply.getIntValue("code") == BackendServer.OK) {
                for (JSONObject p : s.store.rows("phones", p -> p.getString("phoneLocCity") == null && numbers.contains(p.getString("phoneNumber")))) {
                    p.put("phoneLocCity", city);
                }
            }
            return reply;
        });
        s.route("GET", "v1/task-phone-area-generate-result", false, r -> cloudResult(s, r));

        s.route("GET", "v1/task-unwashed-count", false, r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "任务不存在！");
            JSONObject result = new JSONObject();
            result.put("taskUnwashedTotal", unwashed(s, task).size());
            return BackendServer.ok(result);
        });
        s.route("POST", "v1/task-phone-clean", false, r -> {
            JSONObject task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "任务不存在！");
            List<JSONObject> todo = unwashed(s, task);
            int balance = r.account.data.getIntValue("cleanBalance");
            if (todo.isEmpty()) return BackendServer.fail(BackendServer.FAIL, "没有需要清洗的号码！");
            if (todo.size() > balance) return BackendServer.fail(BackendServer.FAIL, "清洗余额不足，请先购买清洗流量！");
            int risky = 0;
            for (JSONObject p : todo) {
                p.put("washed", true);
                if (!p.getString("phoneNumber").matches("1[3-9]\\d{9}|0\\d{9,11}")) {
                    p.put("callStatus", 5);
                    risky++;
                }
            }
            r.account.data.put("cleanBalance", balance - todo.size());
            return cloudTask(s, 2, "清洗完成！共清洗" + todo.size() + "个号码，其中风险号码" + risky + "个。");
        });
        s.route("GET", "v1/task-phone-clean-result", false, r -> cloudResult(s, r));
    }

    // ---- helpers ----

    /** The requested task if it belongs to the caller. */
    /** A route that serves lead lists (task class 3) and hands other tasks' requests to the tasks' route (TaskRoutes). */
    private static void leads(BackendServer s, String method, String path, Function<Request, JSONObject> leads) {
        Function<Request, JSONObject> tasks = s.handler(method, path);
        s.route(method, path, false, r -> {
            JSONObject task = s.store.get("tasks", r.getInt("taskId", 0));
            boolean lead = r.getInt("taskClass", 0) == 3 || task != null && task.getIntValue("taskClass") == 3;
            return lead || tasks == null ? leads.apply(r) : tasks.apply(r);
        });
    }

    static JSONObject ownTask(BackendServer s, Request r) {
        JSONObject task = s.store.get("tasks", r.getInt("taskId", 0));
        return task == null || task.getIntValue("ownerId") != r.account.id ? null : task;
    }

    static JSONObject latestTask(BackendServer s, Account a, int taskClass) {
        List<JSONObject> tasks = s.store.rows("tasks", t -> t.getIntValue("ownerId") == a.id && t.getIntValue("taskClass") == taskClass);
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
    }

    static List<JSONObject> phonesOf(BackendServer s, JSONObject task) {
        int id = task.getIntValue("taskId");
        return s.store.rows("phones", p -> p.getIntValue("taskId") == id);
    }

    private static List<JSONObject> unwashed(BackendServer s, JSONObject task) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : phonesOf(s, task)) if (!p.getBooleanValue("washed")) out.add(p);
        return out;
    }

    private static JSONObject taskRow(BackendServer s, JSONObject t) {
        List<JSONObject> phones = phonesOf(s, t);
        int called = 0, connected = 0, effective = 0;
        for (JSONObject p : phones) {
            int status = p.getIntValue("callStatus");
            if (status != 1) called++;
            if (status == 2) connected++;
            if (status != 5 && status != 6) effective++;
        }
        JSONObject row = new JSONObject(new LinkedHashMap<>(t));
        row.put("taskPhoneTotal", phones.size());
        row.put("taskEffectiveTotal", effective);
        row.put("taskAssignTotal", phones.size());
        row.put("taskConnectedTotal", connected);
        row.put("taskConnectedRate", called == 0 ? 0 : connected * 100 / called);
        row.put("progress", phones.isEmpty() ? 0 : called * 100 / phones.size());
        return row;
    }

    /** The account's first tag group; a new account gets one with the standard intention tags A–F. */
    static JSONObject defaultTagGroup(BackendServer s, Account a) {
        synchronized (s.store) {
            List<JSONObject> groups = s.store.rows("tagGroups", g -> g.getIntValue("ownerId") == a.id);
            if (!groups.isEmpty()) return groups.get(0);
            JSONObject group = new JSONObject(new LinkedHashMap<>());
            int groupId = s.nextId();
            group.put("tagGroupId", groupId);
            group.put("tagGroupName", "默认标签组");
            group.put("ownerId", a.id);
            s.store.put("tagGroups", groupId, group);
            String[][] tags = {{"A（意向强烈）", "#8BC34A"}, {"B（意向一般）", "#03A9F3"}, {"C（待筛选）", "#FF8761"},
                    {"D（意向较弱）", "#F4B802"}, {"E（需再跟进）", "#6666CC"}, {"F（无需跟进）", "#373E4E"}};
            for (String[] t : tags) {
                JSONObject tag = new JSONObject(new LinkedHashMap<>());
                int tagId = s.nextId();
                tag.put("tagId", tagId);
                tag.put("tagName", t[0]);
                tag.put("tagColor", t[1]);
                tag.put("tagGroupId", groupId);
                s.store.put("tags", tagId, tag);
            }
            return group;
        }
    }

    /**
     * Imports rows {name, number, company} into the task named by "taskId" (or a new lead list named newName
     * when there is none), keeping the digits of each number, skipping duplicates within the list (or within
     * all the caller's lists of the class when "isGlobalFilter" is set); answers the job's cloudTaskId.
     */
    private static JSONObject importRows(BackendServer s, Request r, List<String[]> rows, String newName) {
        int taskClass = r.getInt("taskClass", 3);
        JSONObject task;
        if (r.getInt("taskId", 0) != 0) {
            task = ownTask(s, r);
            if (task == null) return BackendServer.fail(BackendServer.FAIL, "线索不存在！");
        } else {
            task = null;
        }
        boolean global = "1".equals(r.getString("isGlobalFilter")) || "true".equals(r.getString("isGlobalFilter"));
        Set<String> known = new HashSet<>();
        for (JSONObject p : s.store.rows("phones", p -> true)) {
            JSONObject t = s.store.get("tasks", p.getIntValue("taskId"));
            if (t == null || t.getIntValue("ownerId") != r.account.id) continue;
            if (task != null && t == task || global && t.getIntValue("taskClass") == taskClass) known.add(p.getString("phoneNumber"));
        }
        List<String[]> accepted = new ArrayList<>();
        int repeated = 0, invalid = 0;
        for (String[] row : rows) {
            String number = row[1] == null ? "" : row[1].replaceAll("\\D", "");
            if (number.length() < 5 || number.length() > 20) {
                invalid++;
            } else if (!known.add(number)) {
                repeated++;
            } else {
                accepted.add(new String[]{row[0], number, row[2]});
            }
        }
        if (accepted.isEmpty()) {
            return cloudTask(s, 3, "导入失败，没有可以导入的号码（重复" + repeated + "个，无效" + invalid + "个）！");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (task == null) {
            task = new JSONObject(new LinkedHashMap<>());
            int taskId = s.nextId();
            JSONObject group = defaultTagGroup(s, r.account);
            task.put("taskId", taskId);
            task.put("taskName", newName);
            task.put("taskClass", taskClass);
            task.put("ownerId", r.account.id);
            task.put("createTime", now);
            task.put("taskStatus", 2);
            task.put("tagGroupId", group.getIntValue("tagGroupId"));
            task.put("tagGroupName", group.getString("tagGroupName"));
            task.put("memo", "");
            s.store.put("tasks", taskId, task);
        }
        for (String[] row : accepted) {
            int phoneId = s.nextId();
            JSONObject p = new JSONObject(new LinkedHashMap<>());
            p.put("phoneId", phoneId);
            p.put("taskId", task.getIntValue("taskId"));
            p.put("taskClass", taskClass);
            p.put("phoneNumber", row[1]);
            p.put("cname", row[0] == null ? "" : row[0]);
            p.put("company", row[2] == null ? "" : row[2]);
            p.put("callStatus", 1);
            p.put("callLen", 0);
            p.put("callTime", "");
            p.put("createTime", now);
            p.put("followupContent", "");
            p.put("memo", "");
            p.put("isCustomer", false);
            p.put("isExistAudio", false);
            p.put("tagName", "");
            p.put("tagColor", "");
            p.put("tagId", 0);
            p.put("intentionStatus", 0);
            p.put("callMode", 0);
            p.put("cardSequence", 0);
            p.put("businessTagNameArray", new JSONArray());
            p.put("washed", false);
            s.store.put("phones", phoneId, p);
        }
        return cloudTask(s, 2, "导入完成！成功导入" + accepted.size() + "个号码，重复" + repeated + "个，无效" + invalid + "个。");
    }

    private static JSONObject cloudTask(BackendServer s, int status, String message) {
        int id = s.nextId();
        JSONObject job = new JSONObject(new LinkedHashMap<>());
        job.put("cloudTaskId", id);
        job.put("cloudTaskStatus", status);
        job.put("message", message);
        s.store.put("cloudTasks", id, job);
        JSONObject result = new JSONObject();
        result.put("cloudTaskId", id);
        return BackendServer.ok(result);
    }

    private static JSONObject cloudResult(BackendServer s, Request r) {
        JSONObject job = s.store.get("cloudTasks", r.getInt("cloudTaskId", 0));
        if (job == null) return BackendServer.fail(BackendServer.FAIL, "任务不存在！");
        JSONObject result = new JSONObject();
        result.put("cloudTaskStatus", job.getIntValue("cloudTaskStatus"));
        JSONObject reply = BackendServer.ok(result);
        reply.put("message", job.getString("message"));
        return reply;
    }

    private static String cell(DataFormatter format, Row row, int col) {
        if (col < 0) return "";
        Cell c = row.getCell(col);
        return c == null ? "" : format.formatCellValue(c).trim();
    }

    /** The text a picture carries: PNG tEXt/iTXt chunks, JPEG comments; other formats carry none. */
    static String imageText(byte[] b) {
        StringBuilder text = new StringBuilder();
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            int i = 8;
            while (i + 8 <= b.length) {
                int len = ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                String type = new String(b, i + 4, 4, StandardCharsets.ISO_8859_1);
                if (len < 0 || i + 8 + len > b.length) break;
                if (type.equals("tEXt") || type.equals("iTXt")) {
                    String chunk = new String(b, i + 8, len, type.equals("iTXt") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                    text.append(chunk.substring(chunk.lastIndexOf('\0') + 1)).append('\n');
                }
                i += 12 + len;
            }
        } else if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            int i = 2;
            while (i + 4 <= b.length && (b[i] & 0xff) == 0xFF) {
                int marker = b[i + 1] & 0xff;
                int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                if (marker == 0xDA) break;
                if (marker == 0xFE) text.append(new String(b, i + 4, Math.max(0, Math.min(len - 2, b.length - i - 4)), StandardCharsets.UTF_8)).append('\n');
                i += 2 + len;
            }
        }
        return text.toString();
    }

    // ---- multipart uploads ----

    /**
     * The stand-in's request reader keeps JSON bodies only; an upload (multipart/form-data) is turned here
     * into the JSON form of its fields (a file part as "fileBase64" and "fileName") before the request
     * goes through the server as usual.
     */
}
