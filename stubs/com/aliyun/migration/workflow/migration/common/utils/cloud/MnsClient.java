package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the message service client: the endpoint is a folder on this machine standing for
 * the service, and each message sent is appended as one JSON line to the file named by the topic.
 * The keys are not checked.
 */
public class MnsClient {

    private final File topic;

    public MnsClient(CallbackProperties properties) {
        this.topic = new File(properties.getEndpoint(), properties.getTopicName());
    }

    public void sendMessage(ExecCallbackMessage message) {
        try {
            FileUtils.writeStringToFile(topic, JSONObject.toJSONString(message) + "\n", StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
    }
}
