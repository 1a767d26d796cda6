package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * A node of a workflow. Its type is the key that countNodesByType counts.
 */
@Data
public class Node {
    private String name;
    private String type;
}
