package com.aliyun.migration.workflow.migration.common.reader;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in reader, type bwm: reads package files, one project per package, named
 * &lt;projectId&gt;.zip when they lie in a folder.
 */
public class BwmReader implements Reader {

    /**
     * This is the type RegisterOperator registers this reader under, given as -t bwm.
     */
    public static final String TYPE = "bwm";

    private static final Logger log = LoggerFactory.getLogger(BwmReader.class);

    /**
     * init fills these from the datasource properties. Any of them may be null.
     */
    private String sourceFilePath;
    private String exportFilePath;
    private String project;
    private WorkflowProjectPackage pkg;

    @Override
    public void init(TaskContext taskContext) {
        // init needs a datasource with properties. Each value is cast to String, so a non-string
        // value throws a ClassCastException here.
        Map<String, Object> properties = taskContext.getReaderDatasource().getProperties();
        sourceFilePath = (String) properties.get("source-file-path");
        exportFilePath = (String) properties.get("export-file-path");
        project = (String) properties.get("project");
    }

    /**
     * Reads the package at the source path; when that is a folder and a project is set, the
     * project's package in it.
     */
    @Override
    public WorkflowProjectPackage read() throws IOException {
        // String.valueOf turns a null path into "null", so a missing source-file-path fails the
        // isFile check below with a message instead of a NullPointerException.
        File source = new File(String.valueOf(sourceFilePath));
        // For example, folder in with project p1 reads in/p1.zip. A folder with no project fails
        // below, because a folder is not a file.
        if (source.isDirectory() && project != null) {
            source = new File(source, project + ".zip");
        }
        if (!source.isFile()) {
            throw new IOException("包文件不存在：" + source);
        }
        log.info("读取包文件：{}", source);
        // The package is kept for makeStatisticOp and export.
        pkg = BwmPackageFileOperator.read(source);
        return pkg;
    }

    /**
     * One project per package zip in the source folder; none when the source is not a folder.
     */
    @Override
    public List<WorkflowProject> getProjectList() throws IOException {
        List<WorkflowProject> projects = new ArrayList<>();
        // listFiles returns null when the path is not a folder or cannot be read, and both cases
        // give an empty list.
        File[] zips = sourceFilePath == null ? null : new File(sourceFilePath).listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null) {
            return projects;
        }
        // listFiles guarantees no order, so sorting by path makes the project order the same on
        // every run.
        Arrays.sort(zips);
        for (File zip : zips) {
            // Each zip is parsed in full just to get its project, so one unreadable zip fails the
            // whole listing.
            projects.add(BwmPackageFileOperator.read(zip).getWorkflowProject());
        }
        return projects;
    }

    @Override
    public void makeStatisticOp() {
        // pkg is null before read and after close, so this needs a read first.
        pkg.setStatistic(pkg.countNodesByType());
    }

    @Override
    public void export() throws IOException {
        // This creates missing folders and overwrites an existing export file.
        BwmPackageFileOperator.write(pkg, new File(exportFilePath));
        log.info("导出包文件：{}", exportFilePath);
    }

    @Override
    public void close() {
        // After this, read must run again before makeStatisticOp or export.
        pkg = null;
    }
}
