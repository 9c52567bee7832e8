/*
 * Carries one appointment row between AppointmentService and its callers, with a getter and setter
 * per field that pass values through unchanged. The service fills it from the appointment table in
 * getObjAll and reads it back when inserting in add. There is no field for has_read: the service
 * writes 'N' on insert and 'Y' through setRead.
 */
package com.jalnevio.mvc.data.obj;

public class AppointmentObj {
	// appointment_id,phone_id,
	// create_date,
	// content,
	// notice_time,
	// event_id,
	// has_read,
	// remind_type

	private String appointment_id;
	private int phone_id;
	private String create_date;
	private String content;
	private String notice_time;
	private String event_id;
	private String remind_type;

	/**
	 * AppointmentService also stores phone_number and c_name in the appointment row, and getObjAll
	 * turns NULL c_name and content into empty strings; tagsName and tags_color are not read or
	 * written by the service.
	 */
	private String phone_number;
	private String c_name;
	private String tagsName;
	private String tags_color;

	public String getAppointmentId() {
		return appointment_id;
	}

	public void setAppointmentId(String appointment_id) {
		this.appointment_id = appointment_id;
	}

	public int getPhoneId() {
		return phone_id;
	}

	public void setPhoneId(int phone_id) {
		this.phone_id = phone_id;
	}

	/**
	 * AppointmentService.add ignores this value and inserts the current system time as
	 * create_date.
	 */
	public String getCreateDate() {
		return create_date;
	}

	public void setCreateDate(String create_date) {
		this.create_date = create_date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * getNotice compares the stored notice_time against datetime() bounds, so the string set here
	 * must compare correctly against that format.
	 */
	public String getNoticeTime() {
		return notice_time;
	}

	public void setNoticeTime(String notice_time) {
		this.notice_time = notice_time;
	}

	public String getEventId() {
		return event_id;
	}

	public void setEventId(String event_id) {
		this.event_id = event_id;
	}

	public String getRemindType() {
		return remind_type;
	}

	public void setRemindType(String remind_type) {
		this.remind_type = remind_type;
	}

	public String getPhoneNumber() {
		return phone_number;
	}

	public void setPhoneNumber(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getCName() {
		return c_name;
	}

	public void setCName(String c_name) {
		this.c_name = c_name;
	}

	public String getTagsName() {
		return tagsName;
	}

	public void setTagsName(String tagsName) {
		this.tagsName = tagsName;
	}

	public String getTagsColor() {
		return tags_color;
	}

	public void setTagsColor(String tags_color) {
		this.tags_color = tags_color;
	}

}
