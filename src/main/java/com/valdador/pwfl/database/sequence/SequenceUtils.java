/*
 * Each call looks up the DataSource bean, creates the named sequence if absent and returns its
 * next value.
 */
package com.valdador.pwfl.database.sequence;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** Numbers from PostgreSQL sequences; a sequence is created on its first use. */
public class SequenceUtils {

    public static long nextValue(String name) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(SpringContext.getBean(DataSource.class));
        // The name is quoted as an identifier, doubling any inner quote, so its case and
        // characters are kept. regclass accepts the same quoted text, so both statements name the
        // same sequence.
        String identifier = "\"" + name.replace("\"", "\"\"") + "\"";
        jdbcTemplate.execute("create sequence if not exists " + identifier);
        return jdbcTemplate.queryForObject("select nextval(?::regclass)", Long.class, identifier);
    }
}
