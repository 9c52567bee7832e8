/* Part of the backend stand-in (see BackendServer): one account the server holds. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

public class Account {
    public final int id;
    public final String phone;
    public final String seatNum;
    public String password;
    /** 1 company manager, 2 company seat, 3 personal (as the app's roleType). */
    public final int roleType;
    public final int organizationType;
    public String name;
    public String organizationName = "";
    /** Other fields the screens read and write (VIP expiry, balance, settings …). */
    public final JSONObject data = new JSONObject();

    Account(int id, String phone, String seatNum, String password, int roleType, int organizationType, String name) {
        this.id = id;
        this.phone = phone;
        this.seatNum = seatNum;
        this.password = password;
        this.roleType = roleType;
        this.organizationType = organizationType;
        this.name = name;
    }
}
