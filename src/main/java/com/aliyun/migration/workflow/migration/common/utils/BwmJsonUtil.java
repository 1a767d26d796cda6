package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;

public class BwmJsonUtil {

    /**
     * An independent copy, made by writing the object to JSON and reading it back.
     */
    public static <T> T deepCopy(Object object, Class<T> clazz) {
        // Only what fastjson2 writes and reads back survives the copy.
        return JSONObject.parseObject(JSONObject.toJSONString(object), clazz);
    }
}
