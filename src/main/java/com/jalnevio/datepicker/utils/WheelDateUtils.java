package com.jalnevio.datepicker.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 滚轮日期选择的数据
 * Builds the entries of each wheel for a date range [start, end] and the date the wheels now
 * show (current). A wheel is cut at the range edges only when every larger field of current
 * equals the edge's: e.g. the month list starts at start's month only in start's year, and the
 * hour list ends at end's hour only on end's day. Years are plain ("2024"); every other entry is
 * two digits ("03").
 */
public class WheelDateUtils {

    public static String formatDate(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    public static List<String> getInitYear(Calendar start, Calendar end) {
        List<String> list = new ArrayList<>();
        for (int y = start.get(Calendar.YEAR); y <= end.get(Calendar.YEAR); y++) {
            list.add(String.valueOf(y));
        }
        return list;
    }

    public static List<String> getMonthList(Calendar start, Calendar end, Calendar current) {
        int from = 1;
        int to = 12;
        if (same(current, start, Calendar.YEAR)) {
            from = start.get(Calendar.MONTH) + 1;
        }
        if (same(current, end, Calendar.YEAR)) {
            to = end.get(Calendar.MONTH) + 1;
        }
        return range(from, to);
    }

    public static List<String> getDayList(Calendar start, Calendar end, Calendar current) {
        int from = 1;
        int to = current.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (same(current, start, Calendar.YEAR, Calendar.MONTH)) {
            from = start.get(Calendar.DAY_OF_MONTH);
        }
        if (same(current, end, Calendar.YEAR, Calendar.MONTH)) {
            to = Math.min(to, end.get(Calendar.DAY_OF_MONTH));
        }
        return range(from, to);
    }

    public static List<String> getHourList(Calendar start, Calendar end, Calendar current) {
        int from = 0;
        int to = 23;
        if (same(current, start, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)) {
            from = start.get(Calendar.HOUR_OF_DAY);
        }
        if (same(current, end, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)) {
            to = end.get(Calendar.HOUR_OF_DAY);
        }
        return range(from, to);
    }

    public static List<String> getMinuteList(Calendar start, Calendar end, Calendar current) {
        int from = 0;
        int to = 59;
        if (same(current, start, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY)) {
            from = start.get(Calendar.MINUTE);
        }
        if (same(current, end, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY)) {
            to = end.get(Calendar.MINUTE);
        }
        return range(from, to);
    }

    public static List<String> getSecondList(Calendar start, Calendar end, Calendar current) {
        int from = 0;
        int to = 59;
        if (same(current, start, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE)) {
            from = start.get(Calendar.SECOND);
        }
        if (same(current, end, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE)) {
            to = end.get(Calendar.SECOND);
        }
        return range(from, to);
    }

    private static boolean same(Calendar a, Calendar b, int... fields) {
        for (int field : fields) {
            if (a.get(field) != b.get(field)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> range(int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(formatDate(i));
        }
        return list;
    }
}
