/*
 * Holds one call record as plain fields, with a getter and setter for each field and no logic of
 * its own. Times such as call_begin, call_end, upload_time and call_upload_time are kept as
 * Strings, so any format rules belong to the code that fills them. Numeric fields default to 0 and
 * String fields to null until a setter runs, so an unset int field cannot be told apart from a
 * stored zero.
 */
package com.jalnevio.mvc.data.obj;

public class MyCallsObj {
    /**
     * call_id is a String, while user_id, phone_id, s_task_id, s_call_id and sys_call_id are all
     * ints.
     */
    private String call_id;
    private int user_id;
    private int phone_id;
    private int s_task_id;
    /**
     * s_call_id and sys_call_id are separate fields with separate accessors (getSCallId and
     * getSysCallId); setting one leaves the other unchanged.
     */
    private int s_call_id;
    private int call_type;
    private String phone_number;
    private String transfer_phone_number;
    private String call_begin;
    private String call_end;
    /**
     * call_len is a whole number, and nothing here fixes its unit or checks it against call_begin
     * and call_end.
     */
    private int call_len;
    private int call_status;
    /**
     * record_size is the only long field, so sizes above Integer.MAX_VALUE fit without overflow;
     * record_path is stored as given.
     */
    private String record_path;
    private int call_sim;
    private int sys_call_id;
    /**
     * has_upload with upload_time and call_has_upload with call_upload_time are two independent
     * String pairs; setting one pair never changes the other, and no value is checked here.
     */
    private String has_upload;
    private String upload_time;
    /**
     * call_get is an int with no range check, so any value the caller passes is kept.
     */
    private int call_get;
    private String call_has_upload;
    private String call_upload_time;
    private long record_size;
    /**
     * is_proxy is a String rather than a boolean, so its accepted values depend entirely on
     * whoever sets it.
     */
    private String is_proxy;
    /**
     * call_way and call_sim are plain ints with no range check, like call_type and call_status.
     */
    private int call_way;
    private String c_name;

    public String getCallId() {
        return call_id;
    }

    public void setCallId(String call_id) {
        this.call_id = call_id;
    }

    public int getPhoneId() {
        return phone_id;
    }

    public void setPhoneId(int phone_id) {
        this.phone_id = phone_id;
    }

    public int getSTaskId() {
        return s_task_id;
    }

    public void setSTaskId(int sTask_id) {
        this.s_task_id = sTask_id;
    }

    public int getSCallId() {
        return s_call_id;
    }

    public void setSCallId(int sCall_id) {
        this.s_call_id = sCall_id;
    }

    public int getCallType() {
        return call_type;
    }

    public void setCallType(int call_type) {
        this.call_type = call_type;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public void setPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getCallEnd() {
        return call_end;
    }

    public void setCallEnd(String call_end) {
        this.call_end = call_end;
    }

    public int getCallLen() {
        return call_len;
    }

    public void setCallLen(int call_len) {
        this.call_len = call_len;
    }

    public int getCallStatus() {
        return call_status;
    }

    public void setCallStatus(int call_status) {
        this.call_status = call_status;
    }

    public String getRecordPath() {
        return record_path;
    }

    public void setRecordPath(String record_path) {
        this.record_path = record_path;
    }

    public int getCallSim() {
        return call_sim;
    }

    public void setCallSim(int call_sim) {
        this.call_sim = call_sim;
    }

    public String getHasUpload() {
        return has_upload;
    }

    public void setHasUpload(String has_upload) {
        this.has_upload = has_upload;
    }

    public String getUploadTime() {
        return upload_time;
    }

    public void setUploadTime(String upload_time) {
        this.upload_time = upload_time;
    }

    public int getSysCallId() {
        return sys_call_id;
    }

    public void setSysCallId(int sys_call_id) {
        this.sys_call_id = sys_call_id;
    }

    public long getRecordSize() {
        return record_size;
    }

    public void setRecordSize(long record_size) {
        this.record_size = record_size;
    }

    public int getCallGet() {
        return call_get;
    }

    public void setCallGet(int call_get) {
        this.call_get = call_get;
    }

    public String getCallHasUpload() {
        return call_has_upload;
    }

    public void setCallHasUpload(String call_has_upload) {
        this.call_has_upload = call_has_upload;
    }

    public String getCallUploadTime() {
        return call_upload_time;
    }

    public void setCallUploadTime(String call_upload_time) {
        this.call_upload_time = call_upload_time;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public String getTransferPhoneNumber() {
        return transfer_phone_number;
    }

    public void setTransferPhoneNumber(String transfer_phone_number) {
        this.transfer_phone_number = transfer_phone_number;
    }

    public String getIsProxy() {
        return is_proxy;
    }

    public void setIsProxy(String is_proxy) {
        this.is_proxy = is_proxy;
    }

    public int getCallWay() {
        return call_way;
    }

    public void setCallWay(int call_way) {
        this.call_way = call_way;
    }

    public String getCallBegin() {
        return call_begin;
    }

    public void setCallBegin(String call_begin) {
        this.call_begin = call_begin;
    }

    public String getCName() {
        return c_name;
    }

    public void setCName(String c_name) {
        this.c_name = c_name;
    }
}
