/*
 * Wraps a string map in a Serializable holder so it can be put in a Bundle; the map object itself
 * must be serializable too.
 */
package com.jalnevio.mvc.util;

import java.io.Serializable;
import java.util.Map;

/**
 * 通过Bundle在界面间传递Map（如最近通话记录的一行）
 */
public class SerializableMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
