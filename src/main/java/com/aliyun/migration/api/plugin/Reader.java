package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

/**
 * A reader plugin: reads a source scheduler's project into a package and exports it.
 */
public interface Reader {

    void init(TaskContext taskContext);

    WorkflowProjectPackage read() throws Exception;

    List<WorkflowProject> getProjectList() throws Exception;

    /**
     * In BwmReader, makeStatisticOp and export work on the package kept by the last read, so read
     * has to run first.
     */
    void makeStatisticOp();

    void export() throws Exception;

    void close();
}
