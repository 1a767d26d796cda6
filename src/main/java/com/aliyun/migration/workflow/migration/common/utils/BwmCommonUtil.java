package com.aliyun.migration.workflow.migration.common.utils;

import java.io.File;

public class BwmCommonUtil {

    /**
     * The plugin folder under the working directory.
     */
    public static String getPluginLoadPath() {
        // This depends on the directory the JVM starts in, not on where the jar lies.
        return System.getProperty("user.dir") + File.separator + "plugin";
    }
}
