package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Writes the overview of what a discovery read: one entry per package with its node counts.
 */
public class BwmPackageSrResultStatisticFileOperator {

    public static final String OVERVIEW_FILE_NAME = "sr_result_mapping_overview.json";

    public static void writeDiscoverySrResultMappingOverviewFile(List<WorkflowProjectPackage> pkgs, BwmSaasConfiguration bwmSaasConfiguration) {
        List<Map<String, Object>> overview = new ArrayList<>();
        // The overview keeps the order of pkgs, so entry i describes pkgs.get(i).
        for (WorkflowProjectPackage pkg : pkgs) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Every package must have a workflowProject, or this throws a NullPointerException.
            entry.put("projectId", pkg.getWorkflowProject().getProjectId());
            entry.put("name", pkg.getWorkflowProject().getName());
            // Null workflows give a workflowCount of 0.
            entry.put("workflowCount", pkg.getWorkflows() == null ? 0 : pkg.getWorkflows().size());
            // The counts are recomputed here instead of taken from statistic, so they are filled
            // even if makeStatisticOp never ran.
            entry.put("statistic", pkg.countNodesByType());
            overview.add(entry);
        }
        // With root /w the file is /w/discovery/sr_result_mapping_overview.json. writeStringToFile
        // creates missing folders and overwrites an existing file.
        File file = new File(bwmSaasConfiguration.getLocal().getOutputFileSaveRootPath(), "discovery/" + OVERVIEW_FILE_NAME);
        try {
            FileUtils.writeStringToFile(file, JSONObject.toJSONString(overview), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is wrapped so the method declares no checked exception; it stays the
            // cause.
            throw new UncheckedIOException(e);
        }
    }
}
