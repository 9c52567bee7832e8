/*
 * Carries one check_data row for CheckDataService.add, which inserts check_id, check_status and
 * check_phone from it.
 */
package com.jalnevio.mvc.data.obj;

public class CheckDataObj {

	private String check_id;
	/**
	 * add does not use check_date; it stores the current system time instead.
	 */
	private String check_date;
	/**
	 * Held as a String, but recentCallStatus reads the column back with getInt.
	 */
	private String check_status;
	private String check_phone;

	public String getCheckId() {
		return check_id;
	}

	public void setCheckId(String check_id) {
		this.check_id = check_id;
	}

	public String getCheckDate() {
		return check_date;
	}

	public void setCheckDate(String check_date) {
		this.check_date = check_date;
	}

	public String getCheckStatus() {
		return check_status;
	}

	public void setCheckStatus(String check_status) {
		this.check_status = check_status;
	}

	public String getCheckPhone() {
		return check_phone;
	}

	public void setCheckPhone(String check_phone) {
		this.check_phone = check_phone;
	}

}
