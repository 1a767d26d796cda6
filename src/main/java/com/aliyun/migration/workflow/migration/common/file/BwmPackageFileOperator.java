package com.aliyun.migration.workflow.migration.common.file;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * A package file is a zip with one entry, package.json, holding the package as JSON.
 */
public class BwmPackageFileOperator {

    /**
     * Only this entry is read; any other entries in the zip are ignored.
     */
    public static final String PACKAGE_ENTRY_NAME = "package.json";

    /**
     * value is the text of an empty JSON object.
     */
    public enum JsonType {
        /**
         * 空配置
         */
        JSON_TYPE("{}");

        public final String value;

        JsonType(String value) {
            this.value = value;
        }
    }

    public static WorkflowProjectPackage read(File file) throws IOException {
        // try-with-resources closes the zip even when parsing throws.
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(PACKAGE_ENTRY_NAME);
            // A zip without package.json fails with an IOException instead of giving an empty
            // package.
            if (entry == null) {
                throw new IOException("包文件中没有" + PACKAGE_ENTRY_NAME + "：" + file);
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                // UTF-8 is used here and in write, so text round-trips unchanged.
                return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), WorkflowProjectPackage.class);
            }
        }
    }

    public static void write(WorkflowProjectPackage pkg, File file) throws IOException {
        // This creates missing parent folders. An existing file is overwritten.
        FileUtils.forceMkdirParent(file);
        // Closing the stream writes the zip's central directory. Without that, the file cannot be
        // read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(PACKAGE_ENTRY_NAME));
            out.write(JSONObject.toJSONString(pkg).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }
}
