/*
 * Part of the backend stand-in (see BackendServer): endpoints for dialling from the PC. The web
 * console (the company's web page on a PC, logged in through the "webLogins" the QR endpoints keep)
 * hands numbers to the server with push(); the phone, registered as the console's proxy, polls them.
 */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.UUID;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.ok;

public final class PcRoutes {
    private PcRoutes() {
    }

    /** The web console asks the account's phone to dial a number: queued until the phone polls it. */
    public static JSONObject push(BackendServer s, Account a, String phoneNumber, String name, String company) {
        int phoneId = s.nextId();
        JSONObject phone = new JSONObject();
        phone.put("phoneId", phoneId);
        phone.put("phoneNumber", phoneNumber);
        phone.put("cname", name);
        phone.put("company", company);
        phone.put("taskId", 0);
        phone.put("taskClass", 1);
        phone.put("userId", a.id);
        phone.put("proxyQueued", true);
        return s.store.put("phones", phoneId, phone);
    }

    private static boolean consoleOpen(BackendServer s, Account a) {
        return !s.store.rows("webLogins", w -> w.getIntValue("status") == 2 && w.getIntValue("userId") == a.id).isEmpty();
    }

    static void register(BackendServer s) {
        s.route("POST", "v1/proxy-register", false, r -> {
            r.account.data.put("proxyPhoneModel", r.getString("phoneModel"));
            r.account.data.put("proxyRegistered", true);
            JSONObject result = new JSONObject();
            result.put("webRegisterSuccess", consoleOpen(s, r.account));
            result.put("apiRegisterSuccess", false);
            return ok(result);
        });
        s.route("DELETE", "v1/proxy-register", false, r -> {
            r.account.data.put("proxyRegistered", false);
            return ok(null);
        });
        s.route("GET", "v1/proxy-phone", false, r -> {
            if (!r.account.data.getBooleanValue("proxyRegistered")) return fail(20000, "手机尚未连接电脑网页版！");
            List<JSONObject> queued = s.store.rows("phones", p -> p.getIntValue("userId") == r.account.id && p.getBooleanValue("proxyQueued"));
            if (queued.isEmpty()) return ok(null);
            JSONObject phone = queued.get(0);
            phone.put("proxyQueued", false);
            JSONObject result = new JSONObject();
            result.put("phoneId", phone.getIntValue("phoneId"));
            result.put("taskClass", phone.getIntValue("taskClass"));
            result.put("phoneNumber", phone.getString("phoneNumber"));
            result.put("cname", phone.getString("cname"));
            result.put("company", phone.getString("company"));
            return ok(result);
        });
        s.route("GET", "v1/baidu-token", false, r -> {
            JSONObject result = new JSONObject();
            result.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
            return ok(result);
        });
    }
}
