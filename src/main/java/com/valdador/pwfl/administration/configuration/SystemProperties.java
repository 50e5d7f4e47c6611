/*
 * Reads go straight to the table with plain JDBC on every call, using the Spring DataSource bean
 * and no cache, so a change is seen on the next read.
 */
package com.valdador.pwfl.administration.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** Values of the system parameters table (pm_systemparameters); a parameter with no row has its defined default. */
public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        String stored = getStored(parameter);
        return stored == null ? parameter.getDefaultValue() : stored;
    }

    private static String getStored(DefinedSystemParameter parameter) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(SpringContext.getBean(DataSource.class));
        List<String> values = jdbcTemplate.queryForList(
                "select parameter_value from pm_systemparameters where parameter_key = ?", String.class, parameter.name());
        // A row holding null also gives null here and so the default; with duplicate rows the
        // first returned is used.
        return values.isEmpty() ? null : values.get(0);
    }

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        // Anything other than "true", case ignored, reads as false.
        return Boolean.valueOf(getString(parameter));
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        // An empty stored or default text throws NumberFormatException; "25" gives 25.
        return Long.valueOf(getString(parameter));
    }

    /** The plain text of a password, which is stored encrypted (TextCipher). */
    public static String getPassword(DefinedSystemParameter parameter) {
        String stored = getStored(parameter);
        // Only stored values are decrypted; the default is returned as written.
        return stored == null ? parameter.getDefaultValue() : TextCipher.decrypt(stored);
    }
}
