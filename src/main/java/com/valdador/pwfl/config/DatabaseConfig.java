/*
 * Immutable database settings holding either a standalone connection or null for the embedded
 * database; the generated withConnection returns a changed copy.
 */
package com.valdador.pwfl.config;

import lombok.Value;
import lombok.With;

@Value
@With
public class DatabaseConfig {

    /** The standalone database; null while the embedded one is used. */
    Connection connection;

    @Value
    public static class Connection {
        String url;
        String username;
        String password;
    }
}
