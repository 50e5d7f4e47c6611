// Stand-in for the maker's plugin framework: installs plugin jars into <home>/plugins and keeps which are started there.
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.pwfl.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginFramework implements InitializingBean {

    private static final Logger log = Logger.getLogger(PluginFramework.class);

    private static final String STATE_FILE = "plugins.properties";

    private static final String STARTED = "started";

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    @Autowired
    private PluginDescriptorReader descriptorReader;

    @Autowired
    private ModuleAccessor moduleAccessor;

    @Autowired
    private ViewDecorator viewDecorator;

    private File directory;

    /** Registers the jars of the plugins folder and starts again those that were started, dependencies first. */
    @Override
    public synchronized void afterPropertiesSet() {
        directory = new File(Config.getHomeDirectory(), "plugins");
        directory.mkdirs();
        Properties state = readState();
        List<Plugin> toStart = new ArrayList<>();
        for (File jar : directory.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                PluginDescriptor descriptor = descriptorReader.readDescriptor(jar);
                Plugin plugin = new Plugin(this, descriptor, jar);
                plugins.put(plugin.getKey(), plugin);
                if (STARTED.equals(state.getProperty(plugin.getKey()))) {
                    toStart.add(plugin);
                }
            } catch (InvalidPluginException e) {
                log.error("Skipping plugin file " + jar, e);
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<Plugin> it = toStart.iterator(); it.hasNext();) {
                Plugin plugin = it.next();
                if (notStarted(plugin.getDependencies()).isEmpty()) {
                    it.remove();
                    progress = true;
                    try {
                        plugin.start();
                    } catch (RuntimeException e) {
                        log.error("Plugin " + plugin.getKey() + " could not be started", e);
                    }
                }
            }
        }
        for (Plugin plugin : toStart) {
            log.error("Plugin " + plugin.getKey() + " not started: unresolved dependencies " + notStarted(plugin.getDependencies()));
        }
    }

    public synchronized Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public synchronized Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public synchronized Plugin installPlugin(File file) throws InvalidPluginException, IOException {
        PluginDescriptor descriptor = descriptorReader.readDescriptor(file);
        Plugin installed = plugins.get(descriptor.getKey());
        if (installed != null) {
            throw new PluginKeyConflictException(descriptor.getKey(), installed.getKey());
        }
        File jar = File.createTempFile("plugin", ".jar", directory);
        Files.copy(file.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Plugin plugin = new Plugin(this, descriptor, jar);
        plugins.put(plugin.getKey(), plugin);
        saveState();
        return plugin;
    }

    synchronized void remove(Plugin plugin) {
        plugins.remove(plugin.getKey());
        if (!plugin.getJar().delete()) {
            log.warn("Could not delete " + plugin.getJar());
        }
        saveState();
    }

    synchronized List<String> notStarted(List<String> keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            Plugin plugin = plugins.get(key);
            if (plugin == null || !plugin.isStarted()) {
                missing.add(key);
            }
        }
        return missing;
    }

    synchronized List<String> startedDependents(String key) {
        List<String> dependents = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            if (plugin.isStarted() && plugin.getDependencies().contains(key)) {
                dependents.add(plugin.getKey());
            }
        }
        return dependents;
    }

    /** The host's decorator that puts a plugin view's content into the host's page. */
    public ViewDecorator getViewDecorator() {
        return viewDecorator;
    }

    PluginDescriptorReader getDescriptorReader() {
        return descriptorReader;
    }

    ModuleAccessor getModuleAccessor() {
        return moduleAccessor;
    }

    synchronized void saveState() {
        Properties state = new Properties();
        for (Plugin plugin : plugins.values()) {
            state.setProperty(plugin.getKey(), plugin.isStarted() ? STARTED : "installed");
        }
        try (OutputStream out = new FileOutputStream(new File(directory, STATE_FILE))) {
            state.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Properties readState() {
        Properties state = new Properties();
        File file = new File(directory, STATE_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return state;
    }
}
