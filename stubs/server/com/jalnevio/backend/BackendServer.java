/*
 * Stand-in for the app's backend (the company's server can't be had here). A small HTTP server on a
 * free loopback port that holds its data in memory and serves the endpoints the app calls under both
 * of NetRequest's prefixes (…/center_server/mobile/… and …/center-server/mobile/…), answering in the
 * shapes the callers parse: {"code":10000,"message":…,"result":{…}} or {"code":10000,"result":[…],"total":N}.
 * An unknown Token/Authorization header gets code 30000 (the app shows "log in again").
 * start() sets the system properties mvc.server.old / mvc.server.new that NetRequest reads.
 */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int OK = 10000;
    public static final int TOKEN_UNKNOWN = 30000;
    public static final int FAIL = 20000;

    private static BackendServer instance;

    private final HttpServer http;
    /** Routes by "METHOD path", path relative to mobile/ (e.g. "POST v1/login", "GET update_app_version"). */
    private final Map<String, Function<Request, JSONObject>> routes = new ConcurrentHashMap<>();
    /** Routes that answer without a login. */
    private final List<String> open = new ArrayList<>();
    public final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    /** The app's data the endpoints keep (customers, tasks, numbers, call records …). */
    public final Store store = new Store();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** The latest SMS code "sent" to each phone number (read by tests and the start). */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** The app version the server offers: versionCode and isForceUpdate (2 = forced). */
    public volatile int appVersionCode = 1;
    public volatile int appForceUpdate = 1;

    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
            String base = "http://127.0.0.1:" + instance.http.getAddress().getPort();
            System.setProperty("mvc.server.old", base + "/center_server/");
            System.setProperty("mvc.server.new", base + "/center-server/");
            System.setProperty("mvc.notice", base + "/static/activity/notice_splash.png");
        }
        return instance;
    }

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        AccountRoutes.register(this);
        MineRoutes.register(this);
        CustomerRoutes.register(this);
        CallRoutes.register(this);
        RecordRoutes.register(this);
        LineRoutes.register(this);
        ConfigRoutes.register(this);
        TaskRoutes.register(this);
        LeadRoutes.register(this);
        TagSeatRoutes.register(this);
        PayRoutes.register(this);
        PcRoutes.register(this);
        http.start();
    }

    public int nextId() {
        return ids.incrementAndGet();
    }

    /** Registers a route; open routes answer without a login. */
    public void route(String method, String path, boolean isOpen, Function<Request, JSONObject> handler) {
        routes.put(method + " " + path, handler);
        if (isOpen) open.add(method + " " + path);
    }

    /** The route registered so far for a method and path (null when none). */
    public Function<Request, JSONObject> handler(String method, String path) {
        return routes.get(method + " " + path);
    }

    /** Creates an account (tests and the start use this; the register endpoint does the same). */
    public Account addAccount(String phone, String seatNum, String password, int roleType, int organizationType, String name) {
        Account a = new Account(nextId(), phone, seatNum == null ? "" : seatNum, password, roleType, organizationType, name);
        accounts.put(a.id, a);
        return a;
    }

    public Account findAccount(String phone, String seatNum) {
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone) && a.seatNum.equals(seatNum == null ? "" : seatNum)) return a;
        }
        return null;
    }

    /** Issues a new session for the account: [authorization, token]. */
    public String[] login(Account a) {
        String authorization = "Bearer " + UUID.randomUUID();
        String token = UUID.randomUUID().toString();
        sessions.put(authorization, a);
        sessions.put(token, a);
        return new String[]{authorization, token};
    }

    /** Whether the token or authorization is a session the server holds. */
    public boolean hasSession(String tokenOrAuthorization) {
        return tokenOrAuthorization != null && sessions.containsKey(tokenOrAuthorization);
    }

    public void logout(Request r) {
        sessions.remove(r.authorization);
        sessions.remove(r.token);
    }

    // ---- replies ----
    public static JSONObject ok(Map<String, ?> result) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("code", OK);
        o.put("message", "成功");
        o.put("result", result == null ? new JSONObject() : result);
        return o;
    }

    public static JSONObject list(List<?> rows, int total) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("code", OK);
        o.put("message", "成功");
        o.put("result", rows);
        o.put("total", total);
        return o;
    }

    /** One page of rows (page from 1), with the total count. */
    public static JSONObject page(List<?> rows, Request r) {
        int page = Math.max(1, r.getInt("page", 1));
        int size = Math.max(1, r.getInt("pageSize", r.getInt("size", 20)));
        int from = Math.min(rows.size(), (page - 1) * size);
        return list(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))), rows.size());
    }

    public static JSONObject fail(int code, String message) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("code", code);
        o.put("message", message);
        o.put("result", new JSONObject());
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().contains("/mobile/")) {   // no notice picture or other file is published
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        JSONObject reply;
        try {
            Request r = new Request(ex);
            String key = r.method + " " + r.path;
            Function<Request, JSONObject> handler = routes.get(key);
            r.account = sessions.get(r.authorization);
            if (r.account == null) r.account = sessions.get(r.token);
            if (handler == null) {
                reply = fail(FAIL, "接口不存在：" + key);
            } else if (r.account == null && !open.contains(key)) {
                reply = fail(TOKEN_UNKNOWN, "登录已失效，请重新登录！");
            } else {
                reply = handler.apply(r);
            }
        } catch (RuntimeException e) {
            reply = fail(FAIL, "请求参数错误：" + e);
        }
        byte[] out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One request: method, path after "mobile/", query and JSON body merged as parameters. */
    public static class Request {
        public final String method;
        public final String path;
        public final JSONObject params = new JSONObject();
        public final String token;
        public final String authorization;
        public Account account;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            int i = p.indexOf("/mobile/");
            path = i < 0 ? p : p.substring(i + "/mobile/".length());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] parts = kv.split("=", 2);
                    params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String body = type != null && type.startsWith("multipart/") ? multipartToJson(type, raw)
                    : new String(raw, StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                params.putAll(JSON.parseObject(body));
            } else if (body.startsWith("[")) {
                params.put("list", JSON.parseArray(body));
            }
            token = ex.getRequestHeaders().getFirst("Token");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
        }

        public String getString(String key) {
            String v = params.getString(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int def) {
            try {
                Integer v = params.getInteger(key);
                return v == null ? def : v;
            } catch (RuntimeException e) {
                return def;
            }
        }

        public JSONArray getArray(String key) {
            JSONArray a = params.getJSONArray(key);
            return a == null ? new JSONArray() : a;
        }
    }
    /** A multipart form as JSON: its fields by name, a file part as fileBase64 and fileName. */
    static String multipartToJson(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        JSONObject out = new JSONObject();
        if (!m.find()) return out.toJSONString();
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + delimiter.length <= body.length; i++) {
            boolean hit = true;
            for (int j = 0; j < delimiter.length && hit; j++) hit = body[i + j] == delimiter[j];
            if (hit) starts.add(i);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2;   // after CRLF
            int to = starts.get(k + 1) - 2;                     // before CRLF
            int headerEnd = -1;
            for (int i = from; i + 3 < to; i++) {
                if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') {
                    headerEnd = i;
                    break;
                }
            }
            if (headerEnd < 0) continue;
            String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, Math.max(0, to - headerEnd - 4));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (file.find()) {
                out.put("fileBase64", Base64.getEncoder().encodeToString(content.toByteArray()));
                out.put("fileName", file.group(1));
            } else {
                out.put(name.group(1), new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return JSON.toJSONString(out);
    }

}
