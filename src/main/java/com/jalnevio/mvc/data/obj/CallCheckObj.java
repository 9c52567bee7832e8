/*
 * Plain holder for a name and three integer counters, each reached only through its own getter and
 * setter.
 */
package com.jalnevio.mvc.data.obj;

public class CallCheckObj {

	/**
	 * sameName stays null and each counter stays 0 until its setter runs.
	 */
	private String sameName;
	private int callDayConnect;
	private int callDayTotal;
	private int callRepeat;

	public int getCallDayConnect() {
		return callDayConnect;
	}

	public void setCallDayConnect(int callDayConnect) {
		this.callDayConnect = callDayConnect;
	}

	public int getCallDayTotal() {
		return callDayTotal;
	}

	public void setCallDayTotal(int callDayTotal) {
		this.callDayTotal = callDayTotal;
	}

	public int getCallRepeat() {
		return callRepeat;
	}

	public void setCallRepeat(int callRepeat) {
		this.callRepeat = callRepeat;
	}

	public String getSameName() {
		return sameName;
	}

	public void setSameName(String sameName) {
		this.sameName = sameName;
	}

}
