package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;

import lombok.Data;

/**
 * A named workflow. Nodes may be null, which counts as no nodes.
 */
@Data
public class Workflow {
    private String name;
    private List<Node> nodes;
}
