package com.aliyun.migration.workflow.migration.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFileUtil {

    private static final Logger log = LoggerFactory.getLogger(ZipFileUtil.class);

    /**
     * Writes one zip of the listed files, each under its file name. A listed file that does not
     * exist is skipped with a warning.
     */
    public static void compressFilesToZip(List<String> files, String zipPath) throws IOException {
        File zipFile = new File(zipPath);
        // This creates missing folders; an existing zip is overwritten.
        FileUtils.forceMkdirParent(zipFile);
        // If every listed file is missing, closing throws a ZipException, because a zip needs at
        // least one entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                File file = new File(path);
                // Folders are skipped as well, since isFile is false for them.
                if (!file.isFile()) {
                    log.warn("文件不存在，跳过压缩：{}", path);
                    continue;
                }
                // Entries use only the file name. Two paths with the same name would give a
                // duplicate entry, which ZipOutputStream rejects.
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
