package com.aliyun.migration.api;

import com.aliyun.migration.teleport.common.element.meta.workflow.Node;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

/**
 * One project of the source scheduler with its workflows; statistic holds the node count per node
 * type once the reader's makeStatisticOp has run.
 */
@Data
public class WorkflowProjectPackage {
    private WorkflowProject workflowProject;
    private List<Workflow> workflows;
    private Map<String, Integer> statistic;

    /**
     * Counts the nodes of all workflows by node type.
     */
    public Map<String, Integer> countNodesByType() {
        // A TreeMap keeps the node types sorted, so the counts come out in the same key order
        // every time.
        Map<String, Integer> counts = new TreeMap<>();
        // Null workflows, or a workflow with null nodes, count as no nodes. An empty package gives
        // an empty map.
        for (Workflow workflow : workflows == null ? List.<Workflow>of() : workflows) {
            for (Node node : workflow.getNodes() == null ? List.<Node>of() : workflow.getNodes()) {
                // Node types must not be null, because a TreeMap takes no null key.
                counts.merge(node.getType(), 1, Integer::sum);
            }
        }
        return counts;
    }
}
