/* Part of the backend stand-in (see BackendServer): app version, login, device and agreement endpoints. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.ok;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(BackendServer s) {
        s.route("GET", "update_app_version", true, r -> {
            JSONObject version = new JSONObject();
            version.put("versionCode", s.appVersionCode);
            version.put("isForceUpdate", s.appForceUpdate);
            version.put("versionName", "1." + s.appVersionCode);
            // The change note and the loopback download address are fixed in this stub, whatever
            // version code is offered.
            version.put("modifyContent", "修复已知问题");
            version.put("downloadUrl", "http://127.0.0.1/app.apk");
            JSONObject result = new JSONObject();
            result.put("app_version", version.toJSONString());
            return ok(result);
        });
        s.route("POST", "v1/login", true, r -> {
            Account a = s.findAccount(r.getString("phoneNumber"), r.getString("seatNum"));
            if (a == null) return fail(20001, "账号不存在！");
            if (!a.password.equals(r.getString("password"))) return fail(20002, "密码错误！");
            String[] session = s.login(a);
            JSONObject result = new JSONObject();
            result.put("authorization", session[0]);
            result.put("token", session[1]);
            result.put("photo", a.data.getOrDefault("photo", ""));
            result.put("uname", a.name);
            result.put("seatNum", a.seatNum);
            result.put("roleType", a.roleType);
            result.put("organizationName", a.organizationName);
            result.put("userId", a.id);
            result.put("organizationType", a.organizationType);
            result.put("aboutUrl", "");
            result.put("phoneNumber", a.phone);
            return ok(result);
        });
        s.route("POST", "v1/mobile-device", false, r -> {
            r.account.data.put("device", r.params);
            return ok(null);
        });
        s.route("GET", "v1/wechat-config", false, r -> {
            JSONObject result = new JSONObject();
            result.put("wechatId", "gh_service");
            return ok(result);
        });
        // This route accepts any body, stores nothing and always answers success, so no agreement
        // is recorded in this stub.
        s.route("POST", "v1/user-agreement", true, r -> ok(null));
    }
}
