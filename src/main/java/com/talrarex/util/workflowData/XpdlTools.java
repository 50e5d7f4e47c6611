/*
 * Static helpers over these tables through the caller's Hibernate session, reading
 * information_schema for the current schema to test tables and columns and to map a column's SQL
 * type to a Java class.
 */
package com.talrarex.util.workflowData;

import java.math.BigInteger;
import java.util.Date;

import org.hibernate.Session;

/** The index tables (pm_idx_<process definition id>) that hold a process's variables as columns, one row per process. */
public class XpdlTools {

    public static String getTableName(String processDefinitionId) {
        // The id is lowercased too; the catalog lookups below compare table names exactly, so pass
        // them this form.
        return ("pm_idx_" + processDefinitionId).toLowerCase();
    }

    public static boolean checkTableExists(String tableName, Session session) {
        // The cast assumes the count comes back as BigInteger; signum above zero means at least
        // one matching table.
        return ((BigInteger) session.createNativeQuery("select count(*) from information_schema.tables "
                + "where table_schema = current_schema() and table_name = :name")
                .setParameter("name", tableName).getSingleResult()).signum() > 0;
    }

    public static boolean isTableEmpty(String tableName, Session session) {
        // The name is pasted into the SQL text, so anything beyond letters, digits and underscore
        // is refused.
        if (!tableName.matches("\\w+")) {
            throw new IllegalArgumentException("Niepoprawna nazwa tabeli: " + tableName);
        }
        return session.createNativeQuery("select 1 from " + tableName).setMaxResults(1).list().isEmpty();
    }

    public static boolean checkColumnExists(String tableName, String columnName, Session session) {
        return getColumnType(tableName, columnName, session) != null;
    }

    /** The Java class of the column's values: Long, Double, Boolean, Date or String. */
    public static String getColumnClassName(String tableName, String columnName, Session session) {
        String type = getColumnType(tableName, columnName, session);
        // A column that does not exist yields a null type, and switching on null throws
        // NullPointerException.
        switch (type) {
            case "bigint":
            case "integer":
            case "smallint":
                return Long.class.getName();
            case "double precision":
            case "real":
            case "numeric":
                return Double.class.getName();
            case "boolean":
                return Boolean.class.getName();
            default:
                // For instance "timestamp without time zone" and "date" give Date, while
                // "character varying" gives String.
                return type.startsWith("timestamp") || type.equals("date") ? Date.class.getName() : String.class.getName();
        }
    }

    /** Whether a column of the first class can hold a variable of the second: the same class, or a whole number in a decimal column. */
    public static boolean isPmidxClassCompatibleWithClass(String columnClassName, String variableClassName) {
        // A Double column with a Long variable is true; a Long column with a Double variable is
        // false.
        return columnClassName.equals(variableClassName)
                || (columnClassName.equals(Double.class.getName()) && variableClassName.equals(Long.class.getName()));
    }

    private static String getColumnType(String tableName, String columnName, Session session) {
        // Only the column name is lowercased here; the table name must already be lowercase.
        return (String) session.createNativeQuery("select data_type from information_schema.columns "
                + "where table_schema = current_schema() and table_name = :table and column_name = :column")
                .setParameter("table", tableName).setParameter("column", columnName.toLowerCase())
                .uniqueResult();
    }
}
