package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.plugin.Reader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered reader types; each lookup gives a new reader.
 */
public class PluginHandler {

    /**
     * Registering a type again replaces its class, so the last registration wins.
     */
    private static final Map<String, Class<? extends Reader>> READERS = new ConcurrentHashMap<>();

    public static void registerReader(String type, Class<? extends Reader> readerClass) {
        READERS.put(type, readerClass);
    }

    public static Reader getReader(String type) {
        // ConcurrentHashMap rejects null keys, so a null type is handled here like an unknown one.
        Class<? extends Reader> readerClass = type == null ? null : READERS.get(type);
        if (readerClass == null) {
            throw new RuntimeException("未找到读插件：" + type + "，已注册：" + READERS.keySet());
        }
        try {
            // Each reader needs an accessible no-argument constructor. Every call builds a new
            // instance, so lookups share no reader state.
            return readerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("无法创建读插件：" + type, e);
        }
    }
}
