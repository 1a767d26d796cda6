package com.aliyun.migration.workflow.migration.common.config;

import java.io.File;
import java.util.Map;

import lombok.Data;

/**
 * The saas section of the configuration: where inputs come from in object storage, where the
 * callback message goes, the task's meta data and the local folders, from which every output path
 * is derived.
 */
@Data
public class BwmSaasConfiguration {

    /**
     * This is the file name used when the project id is null, so a null id gives all.zip.
     */
    private static final String ALL = "all";

    private StageType stageType;
    private Oss oss;
    private Mns mns;
    private Meta meta;
    private Local local;

    public enum StageType {
        DISCOVERY
    }

    @Data
    public static class Oss {
        private String endpoint;
        private String ak;
        private String sk;
        private String bucket;
        private String rootPath;
        /**
         * local file path -> object name, or http(s) url
         */
        private Map<String, String> downloadPackageToLocal;
    }

    @Data
    public static class Mns {
        private String endpoint;
        private String ak;
        private String sk;
        private String topicName;
    }

    @Data
    public static class Meta {
        private String tenantUuid;
        private String taskUuid;
        private String instanceChainUuid;
        private String instanceUuid;
        private String metaVersion;
        private String scheduleDatasourceUuid;
        private String inputMetaVersion;
    }

    @Data
    public static class Local {
        private String outputFileSaveRootPath;
        private InputFileReadPath inputFileReadPath;

        /**
         * With root /w, the output goes to /w/temp/output and the main package is
         * /w/temp/source/SourceOutput.zip. Forward slashes are used on every platform.
         */
        public void useDefault(String root) {
            outputFileSaveRootPath = root + "/temp/output";
            inputFileReadPath = new InputFileReadPath();
            inputFileReadPath.setMainPackage(root + "/temp/source/SourceOutput.zip");
        }
    }

    @Data
    public static class InputFileReadPath {
        private String mainPackage;
    }

    /**
     * Every path below needs local and its output root to be set. For example, root /w and project
     * p1 give /w/discovery/source/p1.zip, and a null project gives all.zip.
     */
    public String getDiscoveryApiOutputPackageZipSavePath(String projectId) {
        return discoveryPath("source", zipName(projectId));
    }

    public String getDiscoveryPackageZipSavePath(String projectId) {
        return discoveryPath("package", zipName(projectId));
    }

    public String getDiscoveryPackageZipBatchSavePath() {
        return discoveryPath("package.zip");
    }

    /**
     * A null project gives the shared logs folder; any other id gives logs/<projectId>.
     */
    public String getDiscoveryLogFileSavePath(String projectId) {
        return projectId == null ? discoveryPath("logs") : discoveryPath("logs", projectId);
    }

    /**
     * This sits under migration, not discovery, in the same output root.
     */
    public String getMigrationLogFileSavePath() {
        return String.join(File.separator, local.getOutputFileSaveRootPath(), "migration", "logs");
    }

    /**
     * An object key in the bucket, under the configured root path.
     */
    public String getDiscoveryInstanceStatusFileOssPath() {
        // Object keys always use /, so this is joined with / and not File.separator. For example,
        // rootPath task gives task/discovery/status.json.
        return oss.getRootPath() + "/discovery/status.json";
    }

    /**
     * The names are joined first, so discoveryPath("logs", "p1") gives <root>/discovery/logs/p1.
     */
    private String discoveryPath(String... names) {
        return String.join(File.separator, local.getOutputFileSaveRootPath(), "discovery", String.join(File.separator, names));
    }

    private static String zipName(String projectId) {
        return (projectId == null ? ALL : projectId) + ".zip";
    }
}
