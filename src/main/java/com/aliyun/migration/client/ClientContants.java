/*
 * Defines the fixed command-name strings for the client. Command registers HELP_COMMAND_NAME as a
 * no-argument option in its constructor and checks it before any other work, so that value also
 * serves as the "-help" flag on the command line. The other values are plain string keys with no
 * behaviour in this class.
 */
package com.aliyun.migration.client;

public class ClientContants {
    /**
     * reader
     */
    public static final String READER_COMMAND_NAME         = "read";
    /**
     * converter
     */
    public static final String CONVERTER_COMMAND_NAME      = "convert";
    /**
     * writer
     */
    public static final String WRITER_COMMAND_NAME         = "write";
    /**
     * MERGE
     */
    public static final String MERGE_COMMAND_NAME          = "merge";
    /**
     * 执行计划
     */
    public static final String MIGRATION_COMMAND_NAME      = "migration";
    /**
     * 执行监督
     */
    public static final String MIGRATION_SUPERVISOR_COMMAND_NAME      = "supervisor";

    /**
     * 单独插件
     */
    public static final String PLUGIN_COMMAND_NAME         = "plugin";

    /**
     * BWM任务的命令
     */
    public static final String BWM_COMMAND_NAME            = "bwmclient";

    /**
     * 帮助
     */
    public static final String HELP_COMMAND_NAME           = "help";

    /**
     * 等同于migration
     */
    public static final String DW_DI_JOB_PLAIN_MIGRATION_COMMAND_NAME           = "dw_di_job_plain_migration";
}
