/*
 * Provides the shared run sequence for client commands. exec parses the arguments, lets a subclass
 * build the TaskContext and load its plugin, then runs in one of two modes. With no SaaS
 * configuration JSON in the context it runs locally. With it, it runs in SaaS mode, then copies
 * ./logs, uploads the output folder to OSS and posts a completion message to MNS. Each helper that
 * needs the SaaS JSON parses it again into BwmSaasConfiguration. Subclasses supply the options,
 * the parsing, the plugin handling and the execution hooks, and exec ends the JVM with exit code 0
 * or 1.
 */
package com.aliyun.migration.client;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.utils.UuidUtils;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.spi.RegisterOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmHttpClientUtil;
import com.aliyun.migration.workflow.migration.common.utils.cloud.CallbackProperties;
import com.aliyun.migration.workflow.migration.common.utils.cloud.ExecCallbackMessage;
import com.aliyun.migration.workflow.migration.common.utils.cloud.MnsClient;
import com.aliyun.migration.workflow.migration.common.utils.cloud.OssCloudClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象基类
 */
public abstract class Command {

    private static final Logger    log    = LoggerFactory.getLogger(Command.class);

    protected HelpFormatter        formatter;
    protected CommandLineParser    parse;
    /**
     * Shared by the constructor, which adds help, and by subclass addOption implementations. exec
     * parses against this set, so an argument not added here makes DefaultParser throw and takes
     * the failure path.
     */
    protected Options              options;
    protected String               commandName;

    protected Command(){
        formatter = new HelpFormatter();
        // Returning 0 for every pair stops HelpFormatter from sorting options alphabetically, so
        // the help text lists them in the order they were added.
        formatter.setOptionComparator((o1, o2) -> {
            return 0;
        });
        parse = new DefaultParser();
        options = new Options();
        options.addOption(ClientContants.HELP_COMMAND_NAME, false, "帮助");
    }

    /**
     * Runs the command end to end. Parse errors and failures in context building, downloads,
     * plugin loading and execution all reach the same catch block, which exits with code 1. After
     * printing help the method returns without calling System.exit.
     */
    public void exec(String[] inputArgs) throws Exception {
        System.setProperty("file.encoding", "zh_CN.UTF-8");
        // Created before the try so the catch block has a context to read even when parsing or
        // getTaskContext throws before the assignment below.
        TaskContext taskContext = new TaskContext();
        try {
            CommandLine line = parse.parse(options, inputArgs);
            if (line.hasOption(ClientContants.HELP_COMMAND_NAME)) {
                usage();
                // Returning here skips System.exit(0) below; the finally block still calls
                // closePlugin.
                return ;
            }

            // The steps after this run in a fixed order: getTaskContext, downloadFileFromOss,
            // getPlugin, then execLocal or execSaas. downloadFileFromOss runs before the plugin
            // hooks so the files listed in the SaaS OSS configuration are already on local disk
            // when they run.
            taskContext = getTaskContext(line);
            //优先下载文件
            downloadFileFromOss(taskContext);
            // 获取插件
            getPlugin(taskContext);

            log.info("taskContext:{}", taskContext.getBwmConfiguration());
            // 执行
            log.info("exec start!");
            // A null or empty SaaS string selects local mode. Otherwise the success message is
            // sent only after execSaas, the log copy and uploadFileToOss have all returned without
            // throwing.
            if(StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
                log.info("非SaaS");
                execLocal(taskContext);
            }else {
                log.info("SaaS");
                execSaas(taskContext);
                //文件需要上传OSS
                copyLogFile(taskContext);
                uploadFileToOss(taskContext);
                //文件上传成功要发送消息
                sendMns(taskContext);
            }

        } catch (Exception e) {
            log.error("exec error，", e);
            usage();
            // System.exit does not return, so the finally block is not reached on this path; the
            // plugin is closed here instead.
            closePlugin();
            // On failure the error message is sent before logs are copied and uploaded. An exception
            // without a message sends its class name, since an empty message would report success.
            if(StringUtils.isNoneBlank(taskContext.getSaasConfiguration())) {
                sendMns(taskContext, StringUtils.defaultIfEmpty(e.getMessage(), e.toString()));
                copyLogFile(taskContext);
                uploadFileToOss(taskContext);
            }
            System.exit(1);
        } finally {
            closePlugin();
            log.info("exec finished!");
        }
        System.exit(0);
    }

    /**
     * Subclass hooks driven by exec. closePlugin runs in the finally block after success or help,
     * and in the catch block after a failure.
     */
    public abstract TaskContext getTaskContext(CommandLine line) throws Exception;
    public abstract void getPlugin(TaskContext taskContext) throws Exception;
    public abstract void execLocal(TaskContext taskContext) throws Exception;
    public abstract void execSaas(TaskContext taskContext) throws Exception;
    public abstract void closePlugin();

    /**
     * Copies the ./logs folder, resolved against the working directory, into the configured log
     * save path. An IOException is only logged, so the upload and MNS message that follow in exec
     * still run.
     */
    public void copyLogFile(TaskContext taskContext) {
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);
        String logFilePath = bwmSaasConfiguration.getMigrationLogFileSavePath();
        File systemLogFolder = new File("./logs");
        try {
            FileUtils.copyDirectory(systemLogFolder, new File(logFilePath));
        } catch(IOException e) {
            log.warn("拷贝日志文件失败", e);
        }
    }

    public void downloadFileFromOss(TaskContext taskContext) {
        if(StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
            log.warn("未获取到SaaS配置，跳过下载");
            return;
        }

        log.info("开始下载文件");
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);
        this.downloadFileFromOss(
            bwmSaasConfiguration
        );
    }

    /**
     * Each entry of downloadPackageToLocal maps a local file path (key) to a source (value). A
     * missing parent directory is created first; if that fails it is logged and the download is
     * still attempted.
     */
    public void downloadFileFromOss(BwmSaasConfiguration bwmSaasConfiguration) {
        if(Objects.isNull(bwmSaasConfiguration.getOss())) {
            log.warn("SaaS配置中oss配置为空, 跳过下载");
            return;
        }

        if(bwmSaasConfiguration.getOss().getDownloadPackageToLocal() == null || CollectionUtils.isEmpty(
            bwmSaasConfiguration.getOss().getDownloadPackageToLocal().keySet())) {
            log.warn("SaaS配置中oss配置的文件列表为空, 跳过下载");
            return;
        }

        // One OSS client is built from the oss endpoint and keys and serves every non-HTTP entry
        // in the loop.
        OssCloudClient ossCloudClient = new OssCloudClient(
            bwmSaasConfiguration.getOss().getEndpoint(),
            bwmSaasConfiguration.getOss().getAk(),
            bwmSaasConfiguration.getOss().getSk()
        );

        for(String localFilePath : bwmSaasConfiguration.getOss().getDownloadPackageToLocal().keySet()) {
            String objectName = bwmSaasConfiguration.getOss().getDownloadPackageToLocal().get(localFilePath);
            if(new File(localFilePath).getParentFile() != null && !new File(localFilePath).getParentFile().exists()) {
                try {
                    FileUtils.forceMkdir(new File(localFilePath).getParentFile());
                } catch(IOException e) {
                    log.error("save oss file error", e);
                }
            }

            if(objectName.startsWith("https://") || objectName.startsWith("http://")) {
                //说明不是一个oss
                BwmHttpClientUtil.downloadFile(
                    objectName,
                    null,
                    new File(localFilePath)
                );
            } else {
                // OSS object keys are used without a leading slash, e.g. "/pkg/app.zip" is
                // downloaded as the key "pkg/app.zip".
                if(objectName.startsWith("/")) {
                    objectName = objectName.substring(1);
                }

                ossCloudClient.downloadFile(
                    bwmSaasConfiguration.getOss().getBucket(),
                    objectName,
                    localFilePath
                );
            }
        }
    }

    /**
     * Uploads everything under the local output root into the bucket beneath oss rootPath. A
     * missing local or oss section only logs a warning, so exec still goes on to send a success
     * message afterwards.
     */
    public void uploadFileToOss(TaskContext taskContext) {
        if(StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
            log.warn("未获取到SaaS配置，跳过上传");
            return;
        }

        log.info("开始上传文件到OSS");
        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);

        if(Objects.isNull(bwmSaasConfiguration.getLocal())) {
            log.warn("SaaS配置中local配置为空, 跳过上传");
            return;
        }

        if(Objects.isNull(bwmSaasConfiguration.getOss())) {
            log.warn("SaaS配置中oss配置为空, 跳过上传");
            return;
        }

        OssCloudClient ossCloudClient = new OssCloudClient(
            bwmSaasConfiguration.getOss().getEndpoint(),
            bwmSaasConfiguration.getOss().getAk(),
            bwmSaasConfiguration.getOss().getSk()
        );

        ossCloudClient.uploadAndMergeFolder(
            bwmSaasConfiguration.getOss().getBucket(),
            bwmSaasConfiguration.getOss().getRootPath(),
            bwmSaasConfiguration.getLocal().getOutputFileSaveRootPath()
        );

        log.info("上传文件到OSS完成");
    }

    /**
     * The TaskContext overloads skip when the JSON string is null or empty. Every overload ends in
     * sendMns(config, errorMsg), and the overloads without a message pass null.
     */
    public void sendMns(TaskContext taskContext, String errorMsg) {
        if(StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
            log.warn("未获取到SaaS配置，跳过发送MNS");
            return;
        }

        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);
        this.sendMns(
            bwmSaasConfiguration,
            errorMsg
        );
    }

    public void sendMns(TaskContext taskContext) {
        if(StringUtils.isEmpty(taskContext.getSaasConfiguration())) {
            log.warn("未获取到SaaS配置，跳过发送MNS");
            return;
        }

        BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);
        this.sendMns(bwmSaasConfiguration);
    }

    public void sendMns(BwmSaasConfiguration bwmSaasConfiguration) {
        this.sendMns(
            bwmSaasConfiguration,
            null
        );
    }

    /**
     * Each call builds its own MNS client from the mns section and copies the task identifiers
     * from the meta section, plus the stage type name, into the callback.
     */
    public void sendMns(BwmSaasConfiguration bwmSaasConfiguration, String errorMsg) {
        if(bwmSaasConfiguration == null) {
            log.warn("未获取到SaaS配置，跳过发送MNS");
            return;
        }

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
        // A null or empty errorMsg reports success. For example, sendMns(config) passes null and
        // sends isSuccess=true with no error text, while "timeout" sends isSuccess=false with that
        // text.
        if(StringUtils.isNotEmpty(errorMsg)) {
            callbackMessage.setIsSuccess(false);
            callbackMessage.setErrorMsg(errorMsg);
        } else {
            callbackMessage.setIsSuccess(true);
            callbackMessage.setErrorMsg(null);
        }
        callbackMessage.setMsgTime(callbackMessage.ofBizDate());
        callbackMessage.setStageType(bwmSaasConfiguration.getStageType().name());
        // A fresh random uid is set on every message, so two sends for the same task carry
        // different uids.
        callbackMessage.setUid(UuidUtils.randomUuid());
        mnsClient.sendMessage(callbackMessage);

        mnsClient.close();
    }

    public abstract void addOption();

    public abstract String getName();


    public abstract String desc();

    public void usage() {
        // The name is lower-cased with Locale.ROOT so the header does not depend on the default
        // locale. The final true makes HelpFormatter generate the usage line from the registered
        // options.
        formatter.printHelp(getName().toLowerCase(Locale.ROOT), desc() + "\n\n" , options, "\n@developer", true);
    }

    /**
     * Creates the plugin load directory and then calls RegisterOperator.doRegister. A failure to
     * create the directory is only logged, and registration still proceeds. exec does not call
     * this method itself.
     */
    protected void init() {
        // 创建插件目录并注册
        String pluginLoadPath = BwmCommonUtil.getPluginLoadPath();
        try {
            FileUtils.forceMkdir(new File(pluginLoadPath));
        } catch (IOException e) {
            log.error("create plugin path error", e);
        }

        RegisterOperator.doRegister();
    }
}
