/*
 * Reads and writes named variables in any table with name, vclass and vvalue columns, keyed by an
 * owner column, using native SQL on the caller's Hibernate session. Each value is stored as its
 * class name plus its text, and fromText rebuilds it on read. For example, a Long 5 is stored as
 * "java.lang.Long" and "5", then rebuilt with new Long("5"). Table and column names are passed in
 * by callers, such as the process service with processdata and processid.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

/** Variables of a process or an activity in the engine's tables: each value with its class and its text. */
public class ContextVariables {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(Session session, String table, String ownerColumn, String ownerId) {
        // Every row of the owner becomes one map entry; names unique per owner (the write's
        // conflict key) keep put from overwriting.
        List<Object[]> rows = session.createNativeQuery("select name, vclass, vvalue from " + table + " where " + ownerColumn + " = :owner")
                .setParameter("owner", ownerId).list();
        Map<String, Object> variables = new HashMap<>();
        for (Object[] row : rows) {
            variables.put((String) row[0], fromText((String) row[1], (String) row[2]));
        }
        return variables;
    }

    /**
     * Upserts one row per map entry, one statement each; variables not in the map keep their
     * stored rows. The conflict target (owner, name) needs a matching unique constraint in the
     * table.
     */
    public static void write(Session session, String table, String ownerColumn, String ownerId, Map<String, Object> variables) {
        variables.forEach((name, value) -> session.createNativeQuery("insert into " + table + " (" + ownerColumn
                + ", name, vclass, vvalue) values (:owner, :name, :vclass, :vvalue) on conflict (" + ownerColumn
                + ", name) do update set vclass = excluded.vclass, vvalue = excluded.vvalue")
                .setParameter("owner", ownerId).setParameter("name", name)
                .setParameter("vclass", value == null ? Object.class.getName() : value.getClass().getName())
                .setParameter("vvalue", value instanceof Date ? String.valueOf(((Date) value).getTime()) : value == null ? null
                        : value.toString(), StandardBasicTypes.TEXT)
                .executeUpdate());
    }

    /** The value of the class from its text: a date from its milliseconds, else through the class's String constructor. */
    public static Object fromText(String className, String text) {
        // Null text, or the Object class written for a null value, both read back as null.
        if (text == null || className.equals(Object.class.getName())) {
            return null;
        }
        try {
            if (className.equals(Date.class.getName())) {
                return new Date(Long.parseLong(text));
            }
            // Any class without a public String constructor, or whose constructor rejects the
            // text, ends in the IllegalStateException below.
            return Class.forName(className).getConstructor(String.class).newInstance(text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Nie można odczytać zmiennej klasy " + className + ": " + text, e);
        }
    }
}
