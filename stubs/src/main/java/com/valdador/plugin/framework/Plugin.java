// Stand-in for the maker's plugin framework: an installed plugin jar, its lifecycle and the modules it provides while started.
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Plugin {

    private final PluginFramework framework;
    private final File jar;
    private PluginDescriptor descriptor;
    private URLClassLoader classLoader;
    private List<Module<?>> modules = Collections.emptyList();
    private boolean started;

    Plugin(PluginFramework framework, PluginDescriptor descriptor, File jar) {
        this.framework = framework;
        this.descriptor = descriptor;
        this.jar = jar;
    }

    public String getKey() {
        return descriptor.getKey();
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getVersion() {
        return descriptor.getVersion();
    }

    public boolean isStarted() {
        return started;
    }

    List<String> getDependencies() {
        return descriptor.getDependencies();
    }

    File getJar() {
        return jar;
    }

    public void start() {
        synchronized (framework) {
            if (started) {
                return;
            }
            List<String> missing = framework.notStarted(getDependencies());
            if (!missing.isEmpty()) {
                throw new PluginUnresolvedDependenciesException("Plugin " + getKey() + " needs the plugins " + missing + " started");
            }
            List<Module<?>> created = new ArrayList<>();
            try {
                classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Plugin.class.getClassLoader());
                for (String className : descriptor.getModules()) {
                    created.add(new Module<>(classLoader.loadClass(className).getDeclaredConstructor().newInstance()));
                }
            } catch (ReflectiveOperationException | IOException e) {
                closeClassLoader();
                throw new IllegalStateException("Plugin " + getKey() + " cannot be started", e);
            }
            modules = created;
            framework.getModuleAccessor().add(modules);
            started = true;
            framework.saveState();
        }
    }

    public void stop() {
        synchronized (framework) {
            if (!started) {
                return;
            }
            List<String> dependents = framework.startedDependents(getKey());
            if (!dependents.isEmpty()) {
                throw new PluginUnresolvedDependenciesException("Plugins " + dependents + " need plugin " + getKey());
            }
            framework.getModuleAccessor().remove(modules);
            modules = Collections.emptyList();
            closeClassLoader();
            started = false;
            framework.saveState();
        }
    }

    /** Replaces the jar by a new version of the same plugin; a started plugin is started again on the new version. */
    public void update(File file) throws InvalidPluginException, IOException {
        synchronized (framework) {
            PluginDescriptor newDescriptor = framework.getDescriptorReader().readDescriptor(file);
            if (!newDescriptor.getKey().equals(getKey())) {
                throw new PluginKeyConflictException(newDescriptor.getKey(), getKey());
            }
            boolean wasStarted = started;
            stop();
            Files.copy(file.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            descriptor = newDescriptor;
            if (wasStarted) {
                start();
            }
        }
    }

    public void uninstall() {
        synchronized (framework) {
            stop();
            framework.remove(this);
        }
    }

    private void closeClassLoader() {
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            classLoader = null;
        }
    }
}
