/* Part of the backend stand-in (see BackendServer): endpoints for the Mine page, account, messages, password, register. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

/*
 * Tables: "notices" (notice messages: message, createTime, userId 0 = for everyone) and "webLogins"
 * (login requests of the PC/web client: encryptData for the v2 QR code or roomNumber for the old one,
 * status 0 waiting / 1 scanned / 2 logged in, userId of the account that scanned or logged in).
 * SMS codes go into s.smsCodes (phone -> code); a new account gets a 3-day trial (account.data
 * expireDate, vipIsBought false).
 */
final class MineRoutes {
    private MineRoutes() {
    }

    private static final Random RANDOM = new Random();
    /** Phones whose reset code was checked (forget-password then accepts a new password once). */
    private static final Set<String> verified = ConcurrentHashMap.newKeySet();

    static void register(BackendServer s) {
        // ---- SMS code, register, forgotten password ----
        s.route("POST", "v1/valid-code", true, r -> {
            String phone = r.getString("phoneNumber");
            if (!phone.matches("1\\d{10}")) return fail(20010, "手机号码格式不正确！");
            Account a = s.findAccount(phone, "");
            int type = r.getInt("validCodeType", 1);
            if (type == 1 && a != null) return fail(20011, "该手机号已注册，请直接登录！");
            if (type == 2 && a == null) return fail(20012, "该手机号尚未注册！");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            s.smsCodes.put(phone, code);
            return done("验证码已发送，请注意查收！");
        });
        s.route("POST", "v1/register", true, r -> {
            String phone = r.getString("phoneNumber");
            String error = checkCode(s, phone, r.getString("validCode"));
            if (error != null) return fail(20013, error);
            if (s.findAccount(phone, "") != null) return fail(20011, "该手机号已注册，请直接登录！");
            if (r.getString("password").length() < 6) return fail(20014, "密码长度需要6~18位！");
            int organizationType = r.getInt("organizationType", 5);
            // 3 company: the manager account of a new company; 5 personal edition
            int roleType = organizationType == 3 ? 1 : 3;
            Account a = s.addAccount(phone, "", r.getString("password"), roleType, organizationType, "用户" + phone.substring(7));
            if (roleType == 1) a.organizationName = "公司" + phone.substring(7);
            a.data.put("expireDate", LocalDate.now().plusDays(3).toString());
            a.data.put("vipIsBought", false);
            s.smsCodes.remove(phone);
            return done("注册成功！");
        });
        s.route("POST", "v1/check-sms-valid-code", true, r -> {
            String phone = r.getString("phoneNumber");
            if (s.findAccount(phone, "") == null) return fail(20012, "该手机号尚未注册！");
            String error = checkCode(s, phone, r.getString("validCode"));
            if (error != null) return fail(20013, error);
            s.smsCodes.remove(phone);
            verified.add(phone);
            return done("验证成功！");
        });
        s.route("POST", "v1/forget-password", true, r -> {
            String phone = r.getString("phoneNumber");
            Account a = s.findAccount(phone, "");
            if (a == null || !verified.contains(phone)) return fail(20015, "请先验证手机号码！");
            String error = checkNewPassword(r.getString("password"), r.getString("confirmPassword"));
            if (error != null) return fail(20014, error);
            a.password = r.getString("password");
            verified.remove(phone);
            return done("密码重置成功，请重新登录！");
        });
        s.route("PUT", "v1/password", false, r -> {
            if (!r.account.password.equals(r.getString("oldPassword"))) return fail(20016, "原登录密码不正确！");
            String error = checkNewPassword(r.getString("newPassword"), r.getString("confirmPassword"));
            if (error != null) return fail(20014, error);
            r.account.password = r.getString("newPassword");
            return done("密码修改成功！");
        });

        // ---- the logged-in account ----
        s.route("DELETE", "v1/logout", false, r -> {
            s.logout(r);
            return done("已退出登录！");
        });
        s.route("GET", "v1/user-expire-date", false, r -> {
            // managers (roles 1, 4, 5) never expire; seats and personal accounts by their own expiry
            JSONObject result = new JSONObject();
            result.put("expireDate", PayRoutes.expireDate(r.account));
            result.put("hasExpired", PayRoutes.hasExpired(r.account));
            result.put("vipIsBought", r.account.data.getBooleanValue("vipIsBought"));
            return ok(result);
        });
        s.route("PUT", "v1/account-info", false, r -> {
            String name = r.getString("uname").trim();
            if (name.isEmpty()) return fail(20017, "姓名不能为空！");
            r.account.name = name;
            return done("保存成功！");
        });
        s.route("POST", "v1/upload-portrait", false, r -> {
            String photo = r.account.id + "_" + s.nextId() + ".jpg";
            r.account.data.put("photo", photo);
            JSONObject result = new JSONObject();
            result.put("photo", photo);
            return ok(result);
        });
        s.route("DELETE", "v1/cancel-account", false, r -> {
            s.accounts.remove(r.account.id);
            s.logout(r);
            return done("账号已注销！");
        });
        s.route("GET", "v1/list-notice-message", false, r -> {
            List<JSONObject> rows = new ArrayList<>(s.store.rows("notices",
                    n -> n.getIntValue("userId") == 0 || n.getIntValue("userId") == r.account.id));
            Collections.reverse(rows);   // newest first
            return list(rows, rows.size());
        });

        // ---- log in the PC/web client by QR code ----
        s.route("POST", "v1/scan-login-web-qrcode", false, r -> {
            JSONObject login = webLogin(s, "encryptData", r.getString("encryptData"));
            if (login == null || login.getIntValue("status") == 2) return fail(20030, "二维码已失效，请刷新网页后重新扫码！");
            login.put("status", 1);
            login.put("userId", r.account.id);
            return done("扫码成功！");
        });
        s.route("POST", "v1/login-web", false, r -> {
            JSONObject login = webLogin(s, "encryptData", r.getString("encryptData"));
            if (login == null || login.getIntValue("status") == 2) return fail(20030, "二维码已失效，请刷新网页后重新扫码！");
            if (login.getIntValue("status") != 1 || login.getIntValue("userId") != r.account.id) return fail(20031, "请先扫码！");
            login.put("status", 2);
            return done("登录成功！");
        });
        s.route("POST", "qr_web_login", false, r -> {
            JSONObject login = webLogin(s, "roomNumber", r.getString("room_number"));
            if (login == null || login.getIntValue("status") == 2) return fail(20030, "二维码已失效，请刷新网页后重新扫码！");
            String expireDate = r.account.data.getString("expireDate");
            if ((r.account.roleType == 2 || r.account.roleType == 3) && expireDate != null
                    && LocalDate.parse(expireDate.substring(0, 10)).isBefore(LocalDate.now())) {
                return fail(20029, "账号到期，请续费！");
            }
            login.put("status", 2);
            login.put("userId", r.account.id);
            return done("登录成功！");
        });
    }

    private static JSONObject webLogin(BackendServer s, String field, String value) {
        if (value.isEmpty()) return null;
        List<JSONObject> rows = s.store.rows("webLogins", w -> value.equals(w.getString(field)));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String checkCode(BackendServer s, String phone, String code) {
        String sent = s.smsCodes.get(phone);
        if (sent == null) return "请先获取验证码！";
        if (!sent.equals(code)) return "验证码不正确！";
        return null;
    }

    private static String checkNewPassword(String password, String confirm) {
        if (password.length() < 6 || password.length() > 18) return "密码长度需要6~18位！";
        if (!password.equals(confirm)) return "两次输入的密码不一致！";
        return null;
    }

    private static JSONObject done(String message) {
        JSONObject o = BackendServer.ok(null);
        o.put("message", message);
        return o;
    }
}
