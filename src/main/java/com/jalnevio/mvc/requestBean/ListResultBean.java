/*
 * Holds a list-shaped server response that fastjson fills through the setters: a status code, a
 * message, the rows and a total count.
 */
package com.jalnevio.mvc.requestBean;

import java.util.List;
import java.util.Map;

/**
 * 服务器返回的数组结构：{"code":10000,"message":"…","result":[…],"total":N}
 * 由fastjson的JSON.parseObject(body, ListResultBean.class)填充
 */
public class ListResultBean {

    private int code;
    private String message;
    private List<Map<String, Object>> result;
    private int total;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 列表中每一项为一行数据的Map，其中嵌套的数组和对象为fastjson的JSONArray、JSONObject。
     * 泛型返回值让调用处既可写 for (Map<String, Object> item : getResult())，
     * 也可赋给 List<Map<String, Object>>、List<Map> 或 List。
     */
    @SuppressWarnings("unchecked")
    public <T extends Map<String, Object>> List<T> getResult() {
        // The double cast changes only the compile-time type; no element is checked. If a caller
        // picks a Map type other than the one fastjson stored, a ClassCastException appears when
        // an element is read into it.
        return (List<T>) (List) result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
