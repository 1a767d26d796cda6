package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.workflow.migration.common.reader.BwmReader;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the built-in reader, then the reader of each jar in the plugin folder under the jar's
 * name.
 */
public class RegisterOperator {

    private static final Logger log = LoggerFactory.getLogger(RegisterOperator.class);

    public static void doRegister() {
        // The built-in reader goes first, so a plugin jar named bwm.jar replaces it.
        PluginHandler.registerReader(BwmReader.TYPE, BwmReader.class);

        // When the plugin folder does not exist, listFiles returns null and only the built-in
        // reader stays registered.
        File[] jars = new File(BwmCommonUtil.getPluginLoadPath()).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        for (File jar : jars) {
            // The type is the jar's name without .jar: plugin/ext.jar registers as ext.
            String type = StringUtils.removeEnd(jar.getName(), ".jar");
            try {
                // The parent is Reader's own loader, so classes found through it, such as Reader
                // and the built-in reader, resolve to the same classes in the plugin.
                URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Reader.class.getClassLoader());
                // ServiceLoader creates an instance to return it. Only its class is kept, and
                // getReader builds fresh instances later.
                for (Reader reader : ServiceLoader.load(Reader.class, classLoader)) {
                    PluginHandler.registerReader(type, reader.getClass());
                    log.info("注册读插件：{} -> {}", type, reader.getClass().getName());
                    // Only the first provider listed in the jar is registered.
                    break;
                }
            } catch (MalformedURLException | ServiceConfigurationError e) {
                // A jar that fails is logged and skipped, and the other jars still register.
                log.error("注册插件失败：{}", jar, e);
            }
        }
    }
}
