/*
 * Holds the keys as an empty set, so canChange answers true for every key, null included.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.Collections;
import java.util.Set;

/** Keys of the system parameters whose value no request may change; the program fixes none of its own. */
public final class ImmutableSystemParameters {

    private static final Set<String> KEYS = Collections.emptySet();

    /**
     * Not instantiable; used through the static method.
     */
    private ImmutableSystemParameters() {
    }

    public static boolean canChange(String parameterKey) {
        return !KEYS.contains(parameterKey);
    }
}
