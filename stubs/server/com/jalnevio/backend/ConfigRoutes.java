/* Part of the backend stand-in (see BackendServer): endpoints for call settings and forwarding. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

/**
 * The account's permitted call types and SIP line live in its data ("permissibleCallTypeArray",
 * "sipLine", and the flags below); the caller numbers the company configured for it are rows of
 * the "callers" table of LineRoutes: {id, userId, kind ("axb", "df", "xw", "yx", "bdy" …), caller}.
 */
final class ConfigRoutes {
    private ConfigRoutes() {
    }

    private static JSONObject callerArray(BackendServer s, Account a, String lineType) {
        JSONArray numbers = new JSONArray();
        for (JSONObject row : LineRoutes.callers(s, a, lineType)) numbers.add(row.getString("caller"));
        JSONObject result = new JSONObject();
        result.put("callerArray", numbers);
        return ok(result);
    }

    private static JSONObject callerRows(BackendServer s, Account a, String lineType) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : LineRoutes.callers(s, a, lineType)) {
            JSONObject out = new JSONObject();
            out.put("id", row.get("id"));
            out.put("caller", row.get("caller"));
            rows.add(out);
        }
        return list(rows, rows.size());
    }

    static void register(BackendServer s) {
        s.route("GET", "v1/dialing-call-type", false, r -> {
            JSONObject data = r.account.data;
            JSONArray types = data.getJSONArray("permissibleCallTypeArray");
            JSONObject result = new JSONObject();
            result.put("permissibleCallTypeArray", types == null ? JSONArray.parseArray("[2]") : types);
            JSONObject line = data.getJSONObject("sipLine");
            if (types != null && types.contains(1) && line != null) result.putAll(line);
            for (String flag : new String[]{"sensitiveFilterEnabled", "audioMonitorEnabled", "isPreventCollision", "isMandatoryRecording"}) {
                result.put(flag, data.getBooleanValue(flag));
            }
            return ok(result);
        });
        s.route("GET", "xw_calling_number", false, r -> callerRows(s, r.account, "xw"));
        s.route("GET", "v1/list-df-caller", false, r -> callerArray(s, r.account, "df"));
        s.route("GET", "v1/list-yx-caller", false, r -> callerArray(s, r.account, "yx"));
        s.route("GET", "v1/list-bdy-caller", false, r -> callerArray(s, r.account, "bdy"));
    }
}
