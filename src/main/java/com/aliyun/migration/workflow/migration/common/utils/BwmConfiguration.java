package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The -c configuration file: a JSON object whose values are read by key.
 */
public class BwmConfiguration {

    private final Map<String, Object> values;

    private BwmConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static BwmConfiguration from(String json) {
        // Malformed JSON throws here. When parsing gives null, the configuration is empty and
        // every key reads as null.
        Map<String, Object> values = JSONObject.parseObject(json, Map.class);
        return new BwmConfiguration(values == null ? new HashMap<>() : values);
    }

    /**
     * Null for a missing key, the text of a string value, and the JSON text of any other value.
     */
    public String getString(String key) {
        Object value = values.get(key);
        // For example, {"a":"x","b":{"c":1}} gives x for a and the text {"c":1} for b.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSONObject.toJSONString(value);
    }
}
