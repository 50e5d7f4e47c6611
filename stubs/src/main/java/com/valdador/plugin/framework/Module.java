// Stand-in for the maker's plugin framework: a module (an object of a given type) that a started plugin provides.
package com.valdador.plugin.framework;

public class Module<T> {

    private final T object;

    public Module(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}
