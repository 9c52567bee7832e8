/*
 * Builds single-sheet .xlsx files with Apache POI from lists of maps or a JSON array. Each export
 * method maps one record type to a fixed header array and Object[] rows, turning raw values into
 * text or numbers through the small converters at the bottom; every path ends in writeWorkbook.
 * User exports go through exportForUser, which writes under EXPORT_DIR and then opens a result
 * dialog. The Context overload of exportCallData writes to a cache upload folder and only returns
 * the path. Write failures are caught rather than thrown, and the caller gets an empty string.
 */
package com.jalnevio.mvc.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.jalnevio.mvc.SplashActivity;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.wechat.ShareUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 导出Excel 2007（.xlsx）文件.
 * 给用户的导出写到 手机存储/APP_NAME/导出数据/文件名.xlsx，写完弹窗告知位置并可通过微信/QQ发送；
 * 导入线索用的文件（exportCallData带特征列的版本）写到应用缓存，返回路径供上传.
 */
public class Excel2007Utils {
    /**
     * Resolved once when the class loads, from SplashActivity.APP_PATH as it is at that moment;
     * file names are appended directly after the trailing slash.
     */
    private static final String EXPORT_DIR = SplashActivity.APP_PATH + "/导出数据/";
    /**
     * Indexed by the numeric visitProgress value in stageName: 0 is 待跟进 and 5 is 作废.
     */
    private static final String[] STAGE_NAMES = {"待跟进", "初访", "意向", "报价", "成交", "作废"};

    /**
     * 导出客户列表（我的客户、客户公海、已领取）.
     *
     * @return 文件路径，失败时为""
     */
    public static String exportCustomerData(Activity activity, String fileName, List<Map<String, Object>> dataList, String sheetName) {
        String[] headers = {"客户姓名", "电话号码", "公司名称", "客户阶段", "意向标签", "其他标签", "客户备注",
                "最近日志", "最后跟进时间", "客户来源", "负责人"};
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> item : dataList) {
            Object source = item.get("phoneSource");
            // A missing phoneSource gives an empty cell. A code with no entry in
            // Common.phoneSourceMap gives null, which the check in the row below also turns into
            // an empty cell.
            String sourceName = source == null ? "" : Common.phoneSourceMap.get(source);
            rows.add(new Object[]{
                    text(item.get("cname")),
                    text(item.get("phoneNumber")),
                    text(item.get("company")),
                    stageName(item.get("visitProgress")),
                    text(item.get("tagName")),
                    joinArray(item.get("businessTagNameArray")),
                    text(item.get("memo")),
                    text(item.get("lastFollowupContent")),
                    text(item.get("lastFollowupDatetime")),
                    sourceName == null ? "" : sourceName,
                    text(item.get("uname"))});
        }
        return exportForUser(activity, fileName, sheetName, headers, rows);
    }

    /**
     * 导出任务或线索的号码拨打记录（当前已加载的行）.
     *
     * @param kind 工作表名，如"任务"、"线索"
     * @return 文件路径，失败时为""
     */
    public static String exportCallData(Activity activity, String fileName, List<Map<String, Object>> dataList, String kind) {
        String[] headers = {"客户姓名", "电话号码", "公司名称", "拨打状态", "通话时长(秒)", "拨打时间", "拨打次数",
                "意向标签", "其他标签", "备注", "坐席", "导入时间", "是否客户"};
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> item : dataList) {
            // memo and followupContent are each turned to text first, so a null becomes "" before
            // Common.mergeMarkFollowup combines them.
            String memo = Common.mergeMarkFollowup(text(item.get("memo")), text(item.get("followupContent")));
            // Only a real Boolean true prints 是; a missing value, the number 1 or the text "true"
            // all print 否.
            Object isCustomer = item.get("isCustomer");
            rows.add(new Object[]{
                    text(item.get("cname")),
                    text(item.get("phoneNumber")),
                    text(item.get("company")),
                    callStatusName(item.get("callStatus")),
                    number(item.get("callLen")),
                    text(item.get("callTime")),
                    number(item.get("dialSequence")),
                    text(item.get("tagName")),
                    joinArray(item.get("businessTagNameArray")),
                    memo,
                    text(item.get("uname")),
                    text(item.get("createTime")),
                    Boolean.TRUE.equals(isCustomer) ? "是" : "否"});
        }
        // kind doubles as the sheet name; a null or blank kind becomes Sheet1 in writeWorkbook.
        return exportForUser(activity, fileName, kind, headers, rows);
    }

    /**
     * 把本地暂存的号码写成上传用的表：第1行表头，第1列客户姓名、第2列电话号码、第3列公司名称，
     * 之后依次是各特征列（chars里每项的name为表头，column为phones里对应的键，如character1）.
     *
     * @param phones 每行含 c_name、phone_number、company 及特征列的键
     * @param chars  特征列定义，可为空
     * @return 文件路径，失败时为""
     */
    public static String exportCallData(Context context, String trackName, List<Map<String, Object>> phones, List<Map<String, Object>> chars) {
        // The three fixed headers match row[0] to row[2]. Each chars entry adds one header and, at
        // the same index in columns, the phones key read for that column, so each header lines up
        // with its row cell.
        List<String> headers = new ArrayList<>();
        headers.add("客户姓名");
        headers.add("电话号码");
        headers.add("公司名称");
        List<String> columns = new ArrayList<>();
        if (chars != null) {
            for (Map<String, Object> item : chars) {
                headers.add(text(item.get("name")));
                columns.add(text(item.get("column")));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> item : phones) {
            // Sized three plus the feature count, so with chars null or empty each row has only
            // the fixed cells. A phones entry lacking a feature key gets an empty cell.
            Object[] row = new Object[3 + columns.size()];
            row[0] = text(item.get("c_name"));
            row[1] = text(item.get("phone_number"));
            row[2] = text(item.get("company"));
            for (int i = 0; i < columns.size(); i++) {
                row[3 + i] = text(item.get(columns.get(i)));
            }
            rows.add(row);
        }
        // The external cache is used when getExternalCacheDir is not null, otherwise the internal
        // cache; writeWorkbook creates the upload subfolder if needed.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        // trackName is the sheet name and, after safeFileName, the file name; a later export with
        // the same track name overwrites the earlier file.
        File file = new File(new File(base, "upload"), safeFileName(trackName, "导入号码") + ".xlsx");
        try {
            writeWorkbook(file, trackName, headers.toArray(new String[0]), rows);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 导出统计报表，每行含 statisticsDate、effectiveTotal、connectedTotal、connectRate、
     * calledMinutesTotal、willingTotal.
     */
    public static String exportStatData(Activity activity, String fileName, JSONArray dataList) {
        String[] headers = {"日期", "外呼数", "接通数", "接通率", "通话分钟", "意向数"};
        List<Object[]> rows = new ArrayList<>();
        if (dataList != null) {
            for (Object obj : dataList) {
                // Elements that are not maps are skipped, so the sheet can have fewer rows than
                // the array; a null array gives a sheet with only the header row.
                if (!(obj instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>) obj;
                rows.add(new Object[]{
                        text(item.get("statisticsDate")),
                        number(item.get("effectiveTotal")),
                        number(item.get("connectedTotal")),
                        percent(item.get("connectRate")),
                        number(item.get("calledMinutesTotal")),
                        number(item.get("willingTotal"))});
            }
        }
        return exportForUser(activity, fileName, "统计报表", headers, rows);
    }

    /**
     * 导出坐席今日外呼统计（按当前排序）.
     */
    public static String exportSeatStatData(Activity activity, String fileName, List<Map<String, Object>> dataList) {
        String[] headers = {"序号", "坐席号", "坐席姓名", "外呼数", "接通数", "接通率", "通话分钟", "计费分钟",
                "平均通话时长(秒)", "意向数"};
        List<Object[]> rows = new ArrayList<>();
        // 1-based serial number in list order (the caller's current sort), stored as an Integer so
        // it becomes a numeric cell.
        int index = 1;
        for (Map<String, Object> item : dataList) {
            rows.add(new Object[]{
                    index++,
                    text(item.get("seatNum")),
                    text(item.get("uname")),
                    number(item.get("effectiveTotal")),
                    number(item.get("connectedTotal")),
                    percent(item.get("connectRate")),
                    number(item.get("calledMinutesTotal")),
                    number(item.get("chargedDurationTotal")),
                    number(item.get("callLenAvg")),
                    number(item.get("willingTotal"))});
        }
        return exportForUser(activity, fileName, "坐席统计", headers, rows);
    }

    /**
     * 写到导出目录并弹窗告知；失败时提示原因.
     */
    private static String exportForUser(Activity activity, String fileName, String sheetName, String[] headers, List<Object[]> rows) {
        // "5月/报表" becomes "5月报表.xlsx" and a null or blank name becomes "导出数据.xlsx"; an existing
        // file with the same name is overwritten.
        String name = safeFileName(fileName, "导出数据") + ".xlsx";
        File file = new File(EXPORT_DIR + name);
        try {
            writeWorkbook(file, sheetName, headers, rows);
        } catch (Exception e) {
            // On failure the toast appends the exception message when there is one, no dialog
            // opens, and the empty return signals failure.
            Toasty.error(activity, "数据导出失败！" + (e.getMessage() == null ? "" : e.getMessage()), Toast.LENGTH_LONG, true).show();
            return "";
        }
        // Runs only after the file is fully written; count is the number of data rows, without the
        // header.
        showExported(activity, file, rows.size());
        return file.getAbsolutePath();
    }

    private static void showExported(Activity activity, File file, int count) {
        // The dialog is skipped for a missing or finishing activity, but the file is already
        // written and its path is still returned.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences sysConfig = activity.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // An unset preference counts as true; this one flag sets both the button text and which
        // ShareUtils method the button calls.
        boolean shareByWechat = sysConfig.getBoolean("ShareByWechat", true);
        MessageDialog.Builder builder = new MessageDialog.Builder(activity);
        builder.setMessage("共导出 " + count + " 条数据，已保存至：\n\n手机存储/" + SplashActivity.APP_NAME + "/导出数据/" + file.getName());
        builder.setPositiveButton(shareByWechat ? "通过微信发送" : "通过QQ发送", (dialog, which) -> {
            if (shareByWechat) {
                ShareUtils.shareFileWechat(activity, file);
            } else {
                ShareUtils.shareFileQQ(activity, file);
            }
        });
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 写一个只有一个工作表的.xlsx：第1行加粗表头，其后每个Object[]一行；数字写成数值单元格.
     */
    private static void writeWorkbook(File file, String sheetName, String[] headers, List<Object[]> rows) throws Exception {
        // Missing parent folders are created first. If mkdirs fails, the IOException reaches the
        // caller's catch and ends as an empty return.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new java.io.IOException("无法创建目录 " + dir.getAbsolutePath());
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // A null or blank name falls back to Sheet1. POI's createSafeSheetName then replaces
            // characters that sheet names cannot hold and cuts names longer than 31 characters.
            String safeSheet = WorkbookUtil.createSafeSheetName(sheetName == null || sheetName.trim().isEmpty() ? "Sheet1" : sheetName);
            Sheet sheet = workbook.createSheet(safeSheet);
            CellStyle headerStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            headerStyle.setFont(font);

            Row headerRow = sheet.createRow(0);
            for (int c = 0; c < headers.length; c++) {
                Cell cell = headerRow.createCell(c);
                cell.setCellValue(headers[c]);
                cell.setCellStyle(headerStyle);
                // 按表头字数估一个列宽（中文按两个字符）
                sheet.setColumnWidth(c, Math.min(255, Math.max(12, headers[c].length() * 2 + 4)) * 256);
            }
            int r = 1;
            // Data rows start at row 1 below the header. A row may have fewer or more cells than
            // there are headers; absent cells are simply not created.
            for (Object[] values : rows) {
                Row row = sheet.createRow(r++);
                for (int c = 0; c < values.length; c++) {
                    Object value = values[c];
                    Cell cell = row.createCell(c);
                    // Any Number, Integer included, becomes a numeric cell. Everything else,
                    // including numeric-looking strings, is written as text, and null as "".
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else {
                        cell.setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            // The output stream opens only after the whole workbook is built in memory, so an
            // error while building leaves an earlier file unchanged; both resources are closed
            // even when writing throws.
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        }
    }

    private static String safeFileName(String name, String fallback) {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe and line breaks, then trims, so "a/b:c " becomes "abc".
        String result = name == null ? "" : Pattern.compile("[\\\\/:*?\"<>|\\r\\n]").matcher(name).replaceAll("").trim();
        return result.isEmpty() ? fallback : result;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** 数值原样（Number），可解析的文字转为数值，其余为文字 */
    private static Object number(Object value) {
        // Null gives an empty text cell rather than 0.
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return value;
        }
        try {
            // " 12.5 " is trimmed and parsed to 12.5, so it lands in a numeric cell; unparseable
            // text such as "abc" is returned unchanged as text.
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }

    private static String percent(Object value) {
        // Appends a percent sign without scaling, so 45.2 becomes the text "45.2%" rather than a
        // number.
        return value == null ? "" : value + "%";
    }

    private static String stageName(Object value) {
        if (value instanceof Number) {
            // Decimals are truncated first, so 2.7 maps to index 2 (意向); negative or too-large
            // values and non-numbers give "".
            int stage = ((Number) value).intValue();
            if (stage >= 0 && stage < STAGE_NAMES.length) {
                return STAGE_NAMES[stage];
            }
        }
        return "";
    }

    private static String callStatusName(Object value) {
        // Only numbers are mapped, after truncation to int; codes outside 1 to 8 and non-numbers
        // give an empty cell.
        if (!(value instanceof Number)) {
            return "";
        }
        switch (((Number) value).intValue()) {
            case 1:
                return "未拨打";
            case 2:
                return "已接通";
            case 3:
                return "未接通";
            case 4:
                return "外呼失败";
            case 5:
                return "命中风险";
            case 6:
                return "黑名单";
            case 7:
                return "拨打中";
            case 8:
                return "取消拨打";
            default:
                return "";
        }
    }

    private static String joinArray(Object value) {
        // Collections are joined with a full-width comma and null items are skipped, so ["A",
        // null, "B"] gives "A，B"; any other value goes through text.
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (item == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(item);
            }
            return sb.toString();
        }
        return text(value);
    }
}
