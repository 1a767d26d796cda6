package com.aliyun.migration.workflow.migration.common.utils.cloud;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.Data;

/**
 * The message that tells the service how a stage of the task ended.
 */
@Data
public class ExecCallbackMessage {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every message.
     */
    private static final DateTimeFormatter BIZ_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String tenantUuid;
    private String taskUuid;
    private String instanceChainUuid;
    private String instanceUuid;
    private String metaVersion;
    private String scheduleDatasourceUuid;
    private String inputMetaVersion;
    private Boolean isSuccess;
    private String errorMsg;
    private String msgTime;
    private String stageType;
    private List<String> projectIds;
    private String uid;

    /**
     * The current time as yyyy-MM-dd HH:mm:ss.
     */
    public String ofBizDate() {
        // Uses the system default time zone, with no offset in the text. HH is a 24-hour clock, so
        // 2 p.m. shows as 14. This does not set msgTime.
        return LocalDateTime.now().format(BIZ_DATE_FORMAT);
    }
}
