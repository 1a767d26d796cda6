/*
 * Implements the "reader" command, which turns command-line options and a JSON config file into a
 * TaskContext and then drives a Reader plugin through init, read, makeStatisticOp and export for
 * zero, one or many projects. getTaskContext builds the context, getPlugin picks the reader from
 * it, and then execLocal or execSaas runs and fills the projects field that sendMns later reports.
 * Local mode takes file paths from the options or from fixed /temp defaults. SaaS mode takes its
 * paths from the SaaS configuration, bundles the exported zips into one batch archive and writes
 * an SR statistics overview. copyLogFile, uploadFileToOss and sendMns then copy logs, push the
 * output folder to object storage and publish a completion callback.
 */
package com.aliyun.migration.client;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.api.utils.UuidUtils;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrResultStatisticFileOperator;
import com.aliyun.migration.workflow.migration.common.spi.PluginHandler;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.common.utils.ZipFileUtil;
import com.aliyun.migration.workflow.migration.common.utils.cloud.CallbackProperties;
import com.aliyun.migration.workflow.migration.common.utils.cloud.ExecCallbackMessage;
import com.aliyun.migration.workflow.migration.common.utils.cloud.MnsClient;
import com.aliyun.migration.workflow.migration.common.utils.cloud.OssCloudClient;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 解析命令
 *
 */
public class ReaderCommand extends Command {
    private static final Logger log = LoggerFactory.getLogger(ReaderCommand.class);

    /**
     * Plugin looked up by getPlugin and null until then. Every exec branch calls init on it again
     * before each read, so one instance is reused for every project.
     */
    private Reader reader;
    /**
     * Project IDs resolved by the last execLocal or execSaas run, which sendMns puts into the
     * callback message. It stays null if neither exec method ran. It may be a fixed-size list from
     * Arrays.asList when configured names could not be matched against a project list.
     */
    private List<String> projects;

    public ReaderCommand() {
        super();
        // Registers the options here so that parsing a command line with this command already
        // knows -c, -f, -o and -t.
        addOption();
    }

    @Override
    public void getPlugin(TaskContext taskContext) {
        // The reader name comes from the -t option, stored by getTaskContext, so getTaskContext
        // has to run before this.
        reader = PluginHandler.getReader(taskContext.getReaderName());
        commandName = "reader";
    }

    @Override
    public void closePlugin() {
        // Does nothing when getPlugin never ran and reader is still null.
        Optional.ofNullable(reader).ifPresent(Reader::close);
    }

    /**
     * Builds the context from the options: -t names the reader, -c points to a JSON config, and -f
     * and -o override the source and export file paths.
     */
    @Override
    public TaskContext getTaskContext(CommandLine cmd) throws Exception {
        String readerType = cmd.getOptionValue("t");

        // Falls back to a constant from the package file operator when -c is absent or names a
        // missing file; a missing file is only logged, not thrown.
        String configStr = BwmPackageFileOperator.JsonType.JSON_TYPE.value;
        if (cmd.hasOption("c")) {
            String configPath = cmd.getOptionValue("c");
            File file = new File(configPath);
            if(file.exists()) {
                configStr = FileUtils.readFileToString(file , Charsets.UTF_8.name());
            }else{
                log.error("配置文件不存在：{}", configPath);
            }
        }
        // Three keys are read from the config: schedule_datasource (a JSON Datasource), conf and
        // saas.
        BwmConfiguration configration = BwmConfiguration.from(configStr);
        String sourceSchedule = configration.getString("schedule_datasource");
        Datasource datasource;

        // A blank or unparsable schedule_datasource falls back to an empty Datasource, so the
        // property writes below always have an object to write to.
        if(!StringUtils.isEmpty(sourceSchedule)){
            datasource = JSONObject.parseObject(sourceSchedule, Datasource.class);
            if(Objects.isNull(datasource)){
                log.error("无法解析配置文件中的迁移源端数据源信息：{}", sourceSchedule);
                datasource = new Datasource();
            }
        }else{
            log.warn("配置项中未获取到源端调度数据源信息，默认使用空数据源");
            datasource = new Datasource();
        }

        // Guarantees a mutable properties map, because -f, -o and both exec methods put values
        // into it.
        if(CollectionUtils.isEmpty(datasource.getProperties())){
            datasource.setProperties(new HashMap<>());
        }

        // -f wins over any source-file-path already in the config datasource; a blank value leaves
        // the config value untouched.
        if (cmd.hasOption("f")) {
            String sourceFilePath = cmd.getOptionValue("f");
            if(!StringUtils.isEmpty(sourceFilePath)){
                datasource.getProperties().put("source-file-path", sourceFilePath);
            }
        }

        // Same rule for -o and export-file-path.
        if (cmd.hasOption("o")) {
            String outFilePath = cmd.getOptionValue("o");
            if(!StringUtils.isEmpty(outFilePath)){
                datasource.getProperties().put("export-file-path", outFilePath);
            }
        }

        TaskContext taskContext = new TaskContext();
        taskContext.setReaderDatasource(datasource);
        taskContext.setReaderName(readerType);
        // conf and saas are kept as raw strings; the SaaS methods parse saas again each time they
        // run.
        taskContext.setBwmConfiguration(configration.getString("conf"));
        taskContext.setSaasConfiguration(configration.getString("saas"));

        return taskContext;
    }

    @Override
    public void execLocal(TaskContext taskContext) throws Exception {
        // These are read before any defaults are applied, so either may be null here.
        String sourcePath = (String) taskContext.getReaderDatasource().getProperties().get("source-file-path");
        String exportPath = (String) taskContext.getReaderDatasource().getProperties().get("export-file-path");

        // 判断是否 手动模式
        if(taskContext.getReaderDatasource().getProperties().containsKey("operator") &&
                ((String) taskContext.getReaderDatasource().getProperties().get("operator")).equalsIgnoreCase(Datasource.OperaterType.MANUAL.name())
        ){
            // Manual (operator = MANUAL, case-insensitive) reads one given input file with no
            // project discovery, so the file must exist up front.
            if(StringUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()){
                log.error("离线模式，输入文件不存在：{}", sourcePath);
                throw new RuntimeException("离线模式，输入文件不存在：" + sourcePath);
            }
            if(StringUtils.isEmpty(exportPath)){
                taskContext.getReaderDatasource().getProperties().put("export-file-path", "/temp/export/ReaderOutput.zip");
            }

            // Every branch calls the reader in the same order: init, read, makeStatisticOp,
            // export.
            reader.init(taskContext);
            WorkflowProjectPackage readerResultPkg = reader.read();
            reader.makeStatisticOp();
            reader.export();

            // 从读取结果中拿到projectId
            projects = new ArrayList<>();
            // The single project ID comes from the package that was just read.
            projects.add(readerResultPkg.getWorkflowProject().getProjectId());
        }else{
            // 需要数据源实现getProjectList
            projects = new ArrayList<>();
            // Example: project "proj_a,123" keeps every listed project whose ID is "123" or whose
            // name is "proj_a", and stores their IDs.
            if(taskContext.getReaderDatasource().getProperties().containsKey("project")){
                // Splits on commas without trimming, so "a, b" yields " b", which matches neither
                // an ID nor a name.
                projects = Arrays.asList(((String) taskContext.getReaderDatasource().getProperties().get("project")).split(","));

                reader.init(taskContext);
                List<WorkflowProject> workflowProjectList = reader.getProjectList();
                // If the reader returns no project list, the configured names are kept as they are
                // and used as IDs by the branches below.
                if(!CollectionUtils.isEmpty(workflowProjectList) && !CollectionUtils.isEmpty(projects)){
                    List<String> projectIds = new ArrayList<>();
                    for(WorkflowProject workflowProject : workflowProjectList){
                        if((StringUtils.isNotBlank(workflowProject.getProjectId()) && projects.contains(workflowProject.getProjectId()))
                                ||
                                (StringUtils.isNotBlank(workflowProject.getName()) && projects.contains(workflowProject.getName()))
                        ){
                            projectIds.add(workflowProject.getProjectId());
                        }
                    }
                    // A list that matches none of the configured projects stops the run instead of
                    // reading everything.
                    if(CollectionUtils.isEmpty(projectIds)){
                        log.error("无法获取到指定project的信息：{}", projects);
                        throw new RuntimeException("无法获取到指定project的信息：" + projects);
                    }
                    projects = projectIds;
                    log.info("获取到指定project的信息：{}", projects);
                }
            }else{
                // Without a project property a listing failure is only logged; projects then stays
                // empty, or keeps any IDs added before the failure.
                try{
                    reader.init(taskContext);
                    List<WorkflowProject> workflowProjectList = reader.getProjectList();
                    for(WorkflowProject workflowProject : workflowProjectList){
                        projects.add(workflowProject.getProjectId());
                    }
                }catch (Exception e){
                    log.warn("无法获取到project列表", e);
                }
            }

            // No projects: one full read, with /temp default paths filled in only where none were
            // given.
            if(projects.size() == 0){
                // 不支持获取projectId - 使用全量 source-file-path -> /temp/source/SourceOutput.zip
                if(StringUtils.isEmpty(sourcePath)){
                    taskContext.getReaderDatasource().getProperties().put("source-file-path", "/temp/source/SourceOutput.zip");
                }
                if(StringUtils.isEmpty(exportPath)){
                    taskContext.getReaderDatasource().getProperties().put("export-file-path", "/temp/export/ReaderOutput.zip");
                }

                reader.init(taskContext);
                reader.read();
                reader.makeStatisticOp();
                reader.export();

            }else if(projects.size() == 1){
                // 支持获取projectId 但只有一个 - 使用 指定的project - sourcePath -> /temp/source/123456.zip
                if(StringUtils.isEmpty(sourcePath)){
                    sourcePath = "/temp/source";
                }
                if(StringUtils.isEmpty(exportPath)){
                    exportPath = "/temp/export";
                }
                // Example: with no paths given and project "p1", the existing directory
                // /temp/source becomes /temp/source/p1.zip; a path that is not an existing
                // directory is used as given.
                if(new File(sourcePath).isDirectory()){
                    sourcePath = sourcePath + "/" + projects.get(0) + ".zip";
                }
                if(new File(exportPath).isDirectory()){
                    exportPath = exportPath + "/" + projects.get(0) + ".zip";
                }
                // Writes the resolved project and paths back into the properties, since init reads
                // them from the context.
                taskContext.getReaderDatasource().getProperties().put("project", projects.get(0));
                taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath);
                taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath);

                reader.init(taskContext);
                reader.read();
                reader.makeStatisticOp();
                reader.export();
            }else{
                if(StringUtils.isEmpty(sourcePath)){
                    sourcePath = "/temp/source";
                }
                if(StringUtils.isEmpty(exportPath)){
                    exportPath = "/temp/export";
                }
                // Many projects need directories: for example, -o /out/a.zip (an existing file)
                // becomes /out, and project p2 then exports to /out/p2.zip.
                if(new File(sourcePath).isFile()){
                    sourcePath = new File(sourcePath).getParent();
                }
                if(new File(exportPath).isFile()){
                    exportPath = new File(exportPath).getParent();
                }
                for(String project : projects){
                    // A failing project is logged and skipped. The properties are overwritten on
                    // each pass, so the last project's values remain in the context afterwards.
                    try{
                        log.info("开始获取project: {}, 输出至：{}", project, exportPath + "/" + project + ".zip");
                        taskContext.getReaderDatasource().getProperties().put("project", project);
                        taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath + "/" + project + ".zip");
                        taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath + "/" + project + ".zip");

                        reader.init(taskContext);
                        reader.read();
                        reader.makeStatisticOp();
                        reader.export();
                    }catch (Exception e){
                        log.warn("获取project: {} 失败", project, e);
                    }
                }
            }
        }
    }

    @Override
    public void execSaas(TaskContext taskContext) throws Exception {
        // All paths in SaaS mode come from this parsed configuration rather than from the -f or -o
        // options.
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);

        List<WorkflowProjectPackage> pkgs = new ArrayList<>();
        List<String> pkgFilePaths = new ArrayList<>();

        // Fills in default local settings and writes them back to the context, so later parses,
        // such as the one in uploadFileToOss, see a non-null local section.
        if(Objects.isNull(bwmSaasConfiguration.getLocal())){
            log.info("SaaS配置中local配置为空, use default");
            bwmSaasConfiguration.setLocal(new BwmSaasConfiguration.Local());
            bwmSaasConfiguration.getLocal().useDefault("");
            taskContext.setSaasConfiguration(JSONObject.toJSONString(bwmSaasConfiguration));
        }

        // A missing oss section only warns here; uploadFileToOss checks it again and skips the
        // upload.
        if(Objects.isNull(bwmSaasConfiguration.getOss())){
            log.warn("SaaS配置中oss配置为空, 执行完成后将跳过上传");
        }

        // 判断是否 手动模式
        if(taskContext.getReaderDatasource().getProperties().containsKey("operator") &&
                ((String) taskContext.getReaderDatasource().getProperties().get("operator")).equalsIgnoreCase(Datasource.OperaterType.MANUAL.name())
        ){
            // Offline SaaS input comes from the main package of the local input read path, and it
            // must exist.
            String sourcePath = bwmSaasConfiguration.getLocal().getInputFileReadPath().getMainPackage();
            if(StringUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()){
                log.error("SaaS离线数据源模式，输入文件不存在：{}", sourcePath);
                throw new RuntimeException("离线模式，输入文件不存在：" + sourcePath);
            }
            log.info("SaaS离线数据源模式，获取到输入文件：{}", sourcePath);
            taskContext.setSourceFilePackage(sourcePath);

            if(MapUtils.isEmpty(taskContext.getReaderDatasource().getProperties())){
                taskContext.getReaderDatasource().setProperties(new HashMap<>());
            }
            taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath);
            // A null project argument asks for the package path that is not tied to a project; the
            // same path also goes into pkgFilePaths for the batch zip.
            String exportPath = bwmSaasConfiguration.getDiscoveryPackageZipSavePath(null);
            pkgFilePaths.add(exportPath);
            taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath);

            reader.init(taskContext);
            WorkflowProjectPackage pkg = reader.read();
            // Stores a deep copy taken before makeStatisticOp and export run, so the collected
            // package shares no objects with the reader's own result.
            pkgs.add(BwmJsonUtil.deepCopy(pkg, WorkflowProjectPackage.class));
            // Immutable single-entry list holding the ID of the package that was read.
            projects = List.of(pkg.getWorkflowProject().getProjectId());
            reader.makeStatisticOp();
            reader.export();


        }else {
            // saas在线数据源模式
            projects = new ArrayList<>();
            // Same project matching as execLocal: by ID or by name, with an error when nothing
            // matches.
            if (taskContext.getReaderDatasource().getProperties().containsKey("project")) {
                projects = Arrays.asList(((String) taskContext.getReaderDatasource().getProperties().get("project")).split(","));

                reader.init(taskContext);
                List<WorkflowProject> workflowProjectList = reader.getProjectList();
                if (!CollectionUtils.isEmpty(workflowProjectList) && !CollectionUtils.isEmpty(projects)) {
                    List<String> projectIds = new ArrayList<>();
                    for (WorkflowProject workflowProject : workflowProjectList) {
                        if ((StringUtils.isNotBlank(workflowProject.getProjectId()) && projects.contains(workflowProject.getProjectId()))
                                ||
                                (StringUtils.isNotBlank(workflowProject.getName()) && projects.contains(workflowProject.getName()))
                        ) {
                            projectIds.add(workflowProject.getProjectId());
                        }
                    }
                    if (CollectionUtils.isEmpty(projectIds)) {
                        log.error("无法获取到指定project的信息：{}", projects);
                        throw new RuntimeException("无法获取到指定project的信息：" + projects);
                    }
                    projects = projectIds;
                    log.info("获取到指定project的信息：{}", projects);
                }
            } else {
                try {
                    reader.init(taskContext);
                    List<WorkflowProject> workflowProjectList = reader.getProjectList();
                    for (WorkflowProject workflowProject : workflowProjectList) {
                        projects.add(workflowProject.getProjectId());
                    }
                } catch (Exception e) {
                    log.warn("无法获取到project列表", e);
                }
            }

            // No projects: one read using the config paths with a null project argument.
            if (projects.size() == 0) {
                String sourcePath = bwmSaasConfiguration.getDiscoveryApiOutputPackageZipSavePath(null);
                String exportPath = bwmSaasConfiguration.getDiscoveryPackageZipSavePath(null);

                taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath);
                taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath);
                pkgFilePaths.add(exportPath);

                reader.init(taskContext);
                WorkflowProjectPackage pkg = reader.read();
                pkgs.add(BwmJsonUtil.deepCopy(pkg, WorkflowProjectPackage.class));

                reader.makeStatisticOp();
                reader.export();
            } else if (projects.size() == 1) {
                // One project: both paths are derived from its ID by the SaaS configuration.
                String sourcePath = bwmSaasConfiguration.getDiscoveryApiOutputPackageZipSavePath(projects.get(0));
                String exportPath = bwmSaasConfiguration.getDiscoveryPackageZipSavePath(projects.get(0));

                taskContext.getReaderDatasource().getProperties().put("project", projects.get(0));
                taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath);
                taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath);
                pkgFilePaths.add(exportPath);

                reader.init(taskContext);
                WorkflowProjectPackage pkg = reader.read();
                pkgs.add(BwmJsonUtil.deepCopy(pkg, WorkflowProjectPackage.class));

                reader.makeStatisticOp();
                reader.export();
            } else {
                for (String project : projects) {
                    try {
                        String sourcePath = bwmSaasConfiguration.getDiscoveryApiOutputPackageZipSavePath(project);
                        String exportPath = bwmSaasConfiguration.getDiscoveryPackageZipSavePath(project);

                        log.info("开始获取project: {}, 输出至：{}", project, exportPath);
                        taskContext.getReaderDatasource().getProperties().put("project", project);
                        taskContext.getReaderDatasource().getProperties().put("source-file-path", sourcePath);
                        taskContext.getReaderDatasource().getProperties().put("export-file-path", exportPath);
                        // The path is recorded before the read, so it stays in pkgFilePaths even
                        // if this project then fails.
                        pkgFilePaths.add(exportPath);

                        reader.init(taskContext);
                        WorkflowProjectPackage pkg = reader.read();
                        pkgs.add(BwmJsonUtil.deepCopy(pkg, WorkflowProjectPackage.class));

                        reader.makeStatisticOp();
                        reader.export();
                    } catch (Exception e) {
                        log.warn("获取project: {} 失败", project, e);
                    }
                }
            }
        }

        // 打包生成的zip文件
        if(!CollectionUtils.isEmpty(pkgFilePaths)){
            ZipFileUtil.compressFilesToZip(pkgFilePaths, bwmSaasConfiguration.getDiscoveryPackageZipBatchSavePath());
        }

        // 存储SR结果相关统计信息
        this.saveSaasInstanceOverviewSrJsonFile(pkgs, bwmSaasConfiguration);
    }

    /**
     * 存储SR结果相关统计信息
     */
    public void saveSaasInstanceOverviewSrJsonFile(List<WorkflowProjectPackage> pkgs, BwmSaasConfiguration bwmSaasConfiguration){
        // Passes the packages collected by execSaas, together with the configuration, to the
        // statistic file operator, which writes the discovery SR mapping overview.
        BwmPackageSrResultStatisticFileOperator.writeDiscoverySrResultMappingOverviewFile(pkgs, bwmSaasConfiguration);
    }

    @Override
    public void copyLogFile(TaskContext taskContext) {
        // Parses the SaaS configuration again, with no null check on it before the log path is
        // read.
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);

        String logFilePath = bwmSaasConfiguration.getDiscoveryLogFileSavePath(null);
        // Relative to the working directory, so the copy depends on where the process was started.
        File systemLogFolder = new File("./logs");

        try {
            // A failed copy is only logged and does not fail the command.
            FileUtils.copyDirectory(systemLogFolder, new File(logFilePath));
        } catch (IOException e) {
            log.warn("拷贝日志文件失败", e);
        }
    }

    /**
     * Uploads the local output root folder, then marks the instance finished; it returns early
     * when the saas string, local or oss is missing.
     */
    @Override
    public void uploadFileToOss(TaskContext taskContext) {
        if (StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
            log.warn("未获取到SaaS配置，跳过上传");
            return;
        }

        log.info("开始上传文件到OSS");
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);

        if(Objects.isNull(bwmSaasConfiguration.getLocal())){
            log.warn("SaaS配置中local配置为空, 跳过上传");
            return;
        }

        if(Objects.isNull(bwmSaasConfiguration.getOss())){
            log.warn("SaaS配置中oss配置为空, 跳过上传");
            return;
        }

        OssCloudClient ossCloudClient = new OssCloudClient(
                bwmSaasConfiguration.getOss().getEndpoint(),
                bwmSaasConfiguration.getOss().getAk(),
                bwmSaasConfiguration.getOss().getSk()
        );

        // Uploads and merges the whole local output root into the bucket under the configured root
        // path.
        ossCloudClient.uploadAndMergeFolder(
                bwmSaasConfiguration.getOss().getBucket(),
                bwmSaasConfiguration.getOss().getRootPath(),
                bwmSaasConfiguration.getLocal().getOutputFileSaveRootPath()
        );

        log.info("上传文件到OSS完成");

        // Written only after the upload returns, so the status file's presence means the output is
        // already in the bucket.
        ossCloudClient.createFile(
                bwmSaasConfiguration.getOss().getBucket(),
                bwmSaasConfiguration.getDiscoveryInstanceStatusFileOssPath(),
                "{\"status\":\"finish\"}"
        );
    }

    /**
     * Publishes a success callback built from the meta section; projects come from the last exec
     * run, so an exec method should run first.
     */
    @Override
    public void sendMns(BwmSaasConfiguration bwmSaasConfiguration) {
        if (bwmSaasConfiguration == null) {
            log.warn("未获取到SaaS配置，跳过发送MNS");
            return;
        }
        // Only a null configuration is guarded, not a missing mns or meta section.
        CallbackProperties properties = new CallbackProperties();
        properties.setAccessKeyId(bwmSaasConfiguration.getMns().getAk());
        properties.setAccessKeySecret(bwmSaasConfiguration.getMns().getSk());
        properties.setEndpoint(bwmSaasConfiguration.getMns().getEndpoint());
        properties.setTopicName(bwmSaasConfiguration.getMns().getTopicName());
        MnsClient mnsClient = new MnsClient(properties);

        ExecCallbackMessage callbackMessage = new ExecCallbackMessage();
        callbackMessage.setTenantUuid(bwmSaasConfiguration.getMeta().getTenantUuid());
        callbackMessage.setTaskUuid(bwmSaasConfiguration.getMeta().getTaskUuid());
        callbackMessage.setInstanceChainUuid(bwmSaasConfiguration.getMeta().getInstanceChainUuid());
        callbackMessage.setInstanceUuid(bwmSaasConfiguration.getMeta().getInstanceUuid());
        callbackMessage.setMetaVersion(bwmSaasConfiguration.getMeta().getMetaVersion());
        callbackMessage.setScheduleDatasourceUuid(bwmSaasConfiguration.getMeta().getScheduleDatasourceUuid());
        callbackMessage.setInputMetaVersion(bwmSaasConfiguration.getMeta().getInputMetaVersion());
        // Always reports success with no error message; nothing here sends a failure message.
        callbackMessage.setIsSuccess(true);
        callbackMessage.setMsgTime(callbackMessage.ofBizDate());
        callbackMessage.setErrorMsg(null);
        callbackMessage.setStageType(bwmSaasConfiguration.getStageType().name());
        callbackMessage.setProjectIds(projects);
        // Each message gets a fresh random UID.
        callbackMessage.setUid(UuidUtils.randomUuid());

        mnsClient.sendMessage(callbackMessage);
        // Closes the client right after the single send.
        mnsClient.close();
    }

    @Override
    public void addOption() {
        // Only -t is required; -c, -f and -o are optional and each takes one argument.
        this.options.addOption(Option.builder("c").argName("conf").hasArg().desc("配置文件").required(false).build());
        this.options.addOption(Option.builder("f").argName("file").hasArg().desc("（可选）原始文件").required(false).build());
        this.options.addOption(Option.builder("o").argName("out").hasArg().desc("输出文件名称及路径").required(false).build());
        this.options.addOption(Option.builder("t").argName("type").hasArg().desc("读插件类型").required(true).build());
    }

    @Override
    public String getName() {
        return ClientContants.READER_COMMAND_NAME;
    }

    @Override
    public String desc() {
        return "通过指定配置完成调度的解析和读取";
    }
}
