package com.aliyun.migration.workflow.migration.common.utils.cloud;

import lombok.Data;

/**
 * Where the callback message is sent: the message service's endpoint, keys and topic.
 */
@Data
public class CallbackProperties {
    private String accessKeyId;
    private String accessKeySecret;
    private String endpoint;
    private String topicName;
}
