/*
 * Reads and writes the appointment table through DatabaseHelper, opening a fresh handle in each
 * method and closing it in finally. add, delete and setRead use openDatabase, while getNotice and
 * getObjAll use readDatabase. Either open can return null; the next call on db then throws inside
 * try, and the catch swallows it, so add returns false and the other methods return their
 * defaults. getNotice finds an unread appointment due around now, getObjAll loads its details, and
 * setRead keeps it from being found again.
 */
package com.jalnevio.mvc.data.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.mvc.data.DatabaseHelper;
import com.jalnevio.mvc.data.obj.AppointmentObj;
import com.jalnevio.mvc.util.Common;

import java.util.Calendar;

public class AppointmentService {

    private static final String TAG = "AppointmentService";
    private DatabaseHelper databaseHelper;

    public AppointmentService(Context ctx) {
        databaseHelper = new DatabaseHelper(ctx);
    }

    // 添加到数据库
    // 成功返回true 失败返回false
    public Boolean add(AppointmentObj appointment) {

        SQLiteDatabase db = databaseHelper.openDatabase();

        try {

            // has_read is fixed to 'N' in the SQL and create_date comes from
            // Common.getSysNowTime() rather than the object; the nine array entries must stay in
            // the same order as the nine ? placeholders.
            String query = "insert into appointment(appointment_id,phone_id " +
                    ",create_date,notice_time,event_id," +
                    "has_read,remind_type,phone_number,c_name,content) " +
                    "values(?,?,?,?,?,'N',?,?,?,?)";
            db.execSQL(query, new Object[]{
                    appointment.getAppointmentId(),
                    appointment.getPhoneId(),
                    Common.getSysNowTime(),
                    appointment.getNoticeTime(),
                    appointment.getEventId(),
                    appointment.getRemindType(),
                    appointment.getPhoneNumber(),
                    appointment.getCName(),
                    appointment.getContent()
            });

        } catch (Exception e) {
            // Any failure, including a null handle from openDatabase, yields false, and the
            // exception itself is discarded.
            return false;
        } finally {
            if (db != null)
                db.close();
        }

        return true;
    }


    // 删除
    public void delete(String phoneId, String eventId) {

        SQLiteDatabase db = databaseHelper.openDatabase();

        try {

            // Removes every row that matches both ids; no row count or error reaches the caller.
            String query = "delete from appointment where phone_id=? and event_id = ?";
            db.execSQL(query, new Object[]{phoneId, eventId});

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

    }


    // 获取是否有未读的预约
    public String getNotice() {
        String appointment_id = "";
        SQLiteDatabase db = databaseHelper.readDatabase();
        try {
            // 获取当前时间
            Calendar cal_time = Calendar.getInstance();
            Calendar cal_start = Calendar.getInstance();
            // cal_time becomes the lower bound and cal_start the upper bound: at 10:00 the window
            // runs from 09:55 to 10:02 inclusive.
            cal_start.add(Calendar.MINUTE, 2);
            cal_time.add(Calendar.MINUTE, -5);
            String time_start = Common.getDateSqlLongString(cal_time);
            String time_end = Common.getDateSqlLongString(cal_start);

            // 查看未读提醒
            String query = "select appointment_id from appointment  where has_read=\'N\' ";
            // The bounds are concatenated into the SQL inside datetime(); with no ORDER BY, the
            // first row the cursor yields is the one returned.
            query += " and notice_time >= datetime('" + time_start + "') and notice_time <= datetime('" + time_end + "')";

            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    appointment_id = cursor.getString(0);
                }
            }
            cursor.close();

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

        // Returns an empty string when no row matches or any step fails.
        return appointment_id;
    }

    // 按预约编号获取预约详情
    public AppointmentObj getObjAll(String appointment_id) {
        // A new object is returned even when no row matches or the query throws, so callers get an
        // object with null fields rather than null.
        AppointmentObj obj = new AppointmentObj();

        SQLiteDatabase db = databaseHelper.readDatabase();

        Cursor cursor = null;
        try {
            String query = "select appointment_id,phone_id,phone_number,c_name,content,notice_time,remind_type from  appointment  where  appointment_id = ?";
            cursor = db.rawQuery(query, new String[]{appointment_id});
            if (cursor.moveToFirst()) {
                obj.setAppointmentId(cursor.getString(0));
                obj.setPhoneId(cursor.getInt(1));
                obj.setPhoneNumber(cursor.getString(2));

                // Only c_name and content are turned into empty strings when NULL; phone_number,
                // notice_time and remind_type are copied as read and may be null.
                if (!cursor.isNull(3))
                    obj.setCName(cursor.getString(3));
                else
                    obj.setCName("");

                if (!cursor.isNull(4))
                    obj.setContent(cursor.getString(4));
                else
                    obj.setContent("");

                obj.setNoticeTime(cursor.getString(5));
                obj.setRemindType(cursor.getString(6));
            }
            cursor.close();

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

        // 返回
        return obj;
    }


    // 更新已读
    public void setRead(String appointment_id) {

        SQLiteDatabase db = databaseHelper.openDatabase();

        try {

            // Once has_read is 'Y', getNotice, which selects only has_read='N', no longer returns
            // this appointment.
            String query = "update appointment set has_read = 'Y' where appointment_id = ?";
            db.execSQL(query, new Object[]{appointment_id});

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

    }


}
