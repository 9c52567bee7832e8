/* Part of the backend stand-in (see BackendServer): the server's data, as tables of JSON rows by id. */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

public class Store {
    private final Map<String, Map<Integer, JSONObject>> tables = new ConcurrentHashMap<>();

    /** The rows of a table by id, in id order (e.g. "customers", "tasks", "phones", "calls"). */
    public Map<Integer, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, n -> new ConcurrentSkipListMap<>());
    }

    /** Stores the row under the given id. */
    public JSONObject put(String table, int id, JSONObject row) {
        table(table).put(id, row);
        return row;
    }

    public JSONObject get(String table, int id) {
        return table(table).get(id);
    }

    /** The rows of a table that match. */
    public List<JSONObject> rows(String table, Predicate<JSONObject> match) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(table).values()) {
            if (match.test(row)) out.add(row);
        }
        return out;
    }
}
