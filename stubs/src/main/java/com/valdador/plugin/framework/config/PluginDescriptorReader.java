// Stand-in for the maker's plugin framework: reads the descriptor (plugin.properties) of a plugin jar.
package com.valdador.plugin.framework.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.springframework.stereotype.Component;

/**
 * The descriptor holds "key" (required), "name", "version", and the comma-separated lists "dependencies"
 * (plugin keys) and "modules" (class names with a public no-argument constructor).
 */
@Component
public class PluginDescriptorReader {

    public static final String DESCRIPTOR = "plugin.properties";

    public PluginDescriptor readDescriptor(File file) throws InvalidPluginException {
        Properties properties = new Properties();
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(DESCRIPTOR);
            if (entry == null) {
                throw new InvalidPluginException("The plugin has no " + DESCRIPTOR);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new InvalidPluginException("The file is not a plugin jar", e);
        }
        String key = properties.getProperty("key", "").trim();
        if (key.isEmpty()) {
            throw new InvalidPluginException("The plugin descriptor has no key");
        }
        return new PluginDescriptor(key, properties.getProperty("name", key), properties.getProperty("version"),
                list(properties.getProperty("dependencies")), list(properties.getProperty("modules")));
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
