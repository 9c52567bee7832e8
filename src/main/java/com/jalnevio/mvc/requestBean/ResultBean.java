/*
 * Holds an object-shaped server response that fastjson fills through the setters: a status code, a
 * message and one result map.
 */
package com.jalnevio.mvc.requestBean;

import java.util.Map;

/**
 * 服务器返回的对象结构：{"code":10000,"message":"…","result":{…}}
 * 由fastjson的JSON.parseObject(body, ResultBean.class)填充
 */
public class ResultBean {

    private int code;
    private String message;
    private Map<String, Object> result;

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

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
