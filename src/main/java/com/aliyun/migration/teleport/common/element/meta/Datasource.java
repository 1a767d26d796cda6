package com.aliyun.migration.teleport.common.element.meta;

import java.util.Map;

import lombok.Data;

/**
 * The source scheduler's datasource, as given under schedule_datasource in the configuration.
 */
@Data
public class Datasource {
    /**
     * Reader settings by key. BwmReader reads source-file-path, export-file-path and project from
     * here.
     */
    private Map<String, Object> properties;

    public enum OperaterType {
        /**
         * 离线模式：读取给定的包文件
         */
        MANUAL
    }
}
