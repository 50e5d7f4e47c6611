// Stand-in for the maker's plugin framework: the modules of the started plugins, by type.
package com.valdador.plugin.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ModuleAccessor {

    private final List<Module<?>> modules = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> List<Module<T>> getModules(Class<T> type) {
        return modules.stream()
                .filter(module -> type.isInstance(module.getObject()))
                .map(module -> (Module<T>) module)
                .collect(Collectors.toList());
    }

    void add(List<Module<?>> started) {
        modules.addAll(started);
    }

    void remove(List<Module<?>> stopped) {
        modules.removeAll(stopped);
    }
}
