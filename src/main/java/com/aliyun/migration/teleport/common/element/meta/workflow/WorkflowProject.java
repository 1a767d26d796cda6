package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * A source project. Its projectId names the per-project zips in the discovery output paths.
 */
@Data
public class WorkflowProject {
    private String projectId;
    private String name;
}
