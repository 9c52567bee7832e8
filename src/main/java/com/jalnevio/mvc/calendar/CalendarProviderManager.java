/*
 * Writes reminder events into the phone's calendar through the CalendarContract provider.
 * addCalendarEvent first gets the id of a local calendar named by the calendar_account_name
 * string; it queries for that calendar and, when it is missing, creates it as a sync adapter. It
 * then inserts the event and, when advanceTime is not negative, an alert reminder linked by the
 * new event id. Failures return -1 or -2 instead of throwing. A failed reminder insert tries to
 * delete the event it just wrote.
 */
package com.jalnevio.mvc.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.jalnevio.mvc.R;

import java.util.TimeZone;

/**
 * 系统日历读写
 * Writes reminder events into the phone's calendar through CalendarContract. The events go into
 * the app's own local calendar, created on first use. Callers need READ/WRITE_CALENDAR granted.
 */
public class CalendarProviderManager {

    /**
     * Adds the event (with a reminder advanceTime minutes before it) and returns its event id.
     * Returns -1 when no calendar could be found or created (e.g. no permission), -2 when the
     * event or its reminder could not be written.
     */
    public static long addCalendarEvent(Context context, CalendarEvent event) {
        // Checked before any event is built, so a missing calendar never leads to a write.
        long calendarId = obtainCalendarAccountId(context);
        if (calendarId < 0) {
            return -1;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getEventLocation());
            values.put(CalendarContract.Events.DTSTART, event.getStart());
            values.put(CalendarContract.Events.DTEND, event.getEnd());
            // The provider needs a time zone for timed events; the device default makes the
            // millisecond DTSTART show in local time.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // 0 for a negative advanceTime, in which case no reminder row is written. advanceTime
            // 0 still sets an alarm at the start time.
            values.put(CalendarContract.Events.HAS_ALARM, event.getAdvanceTime() >= 0 ? 1 : 0);
            if (event.getRRule() != null) {
                // A repeating event takes a duration instead of an end time.
                values.putNull(CalendarContract.Events.DTEND);
                // The duration is the millisecond difference divided down to seconds and floored
                // at 0. For example, a 30-minute event gives 1800000 ms and "P1800S", and an end
                // before the start gives "P0S"; leftover milliseconds are dropped.
                values.put(CalendarContract.Events.DURATION,
                        "P" + Math.max(0, (event.getEnd() - event.getStart()) / 1000) + "S");
                values.put(CalendarContract.Events.RRULE, event.getRRule());
            }
            // A null Uri means the provider did not store the event.
            Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (eventUri == null) {
                return -2;
            }
            // The id is the last path segment of the returned Uri; it links the reminder and is
            // returned so the caller can delete the event later.
            long eventId = ContentUris.parseId(eventUri);
            if (event.getAdvanceTime() >= 0) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                // MINUTES counts back from DTSTART; METHOD_ALERT asks for an on-screen alert.
                reminder.put(CalendarContract.Reminders.MINUTES, event.getAdvanceTime());
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                if (cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                    // Undoes the event so the caller does not keep an event without its reminder.
                    // deleteCalendarEvent ignores errors, so this is a best effort.
                    deleteCalendarEvent(context, eventId);
                    return -2;
                }
            }
            return eventId;
        } catch (Exception e) {
            // Any provider exception, such as a SecurityException, becomes -2.
            return -2;
        }
    }

    /**
     * Deletes the event (its reminders go with it). Failures are ignored.
     */
    public static void deleteCalendarEvent(Context context, long eventId) {
        try {
            // The id appended to the events Uri, with no selection, targets just that one event.
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * The id of the app's local calendar, created when missing; -1 on failure.
     */
    private static long obtainCalendarAccountId(Context context) {
        // The calendar is found by this account name and ACCOUNT_TYPE_LOCAL. If the string
        // resource changes, a new calendar is created on the next call, and earlier events stay in
        // the old one.
        String accountName = context.getString(R.string.calendar_account_name);
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                            + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                    new String[]{accountName, CalendarContract.ACCOUNT_TYPE_LOCAL}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // If several calendars match, the first row is used.
                        return cursor.getLong(0);
                    }
                } finally {
                    // The finally block also closes the cursor on the early return above.
                    cursor.close();
                }
            }

            // Reached when the query returned no cursor or no matching row.
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.NAME, accountName);
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, accountName);
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
            // Owner access lets the app insert events into the calendar it creates.
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
            values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
            // Inserting into Calendars needs the sync-adapter form of the Uri, with
            // CALLER_IS_SYNCADAPTER set to true plus the account name and type; the provider
            // refuses a plain insert.
            Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();
            Uri created = cr.insert(uri, values);
            // Returns the id of the new calendar row, or -1 when the provider gave back no Uri.
            return created == null ? -1 : ContentUris.parseId(created);
        } catch (Exception e) {
            return -1;
        }
    }
}
