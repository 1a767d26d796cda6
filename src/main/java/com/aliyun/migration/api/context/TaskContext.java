package com.aliyun.migration.api.context;

import com.aliyun.migration.teleport.common.element.meta.Datasource;
import lombok.Data;

/**
 * What a command hands to its plugin: the reader type, its datasource and the configuration texts.
 */
@Data
public class TaskContext {
    private String readerName;
    private Datasource readerDatasource;
    private String bwmConfiguration;
    private String saasConfiguration;
    private String sourceFilePackage;
}
