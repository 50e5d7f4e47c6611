// Stand-in for SAP JCo's JCoRecord: typed fields of a structure, a table or a parameter list, as a data file of the SAP stand-in defines them.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A field's type is a JCo type name (CHAR, NUM, STRING, DATE, BCD, INT, FLOAT) or, for a structure or a table, the
 * map of its own fields.
 */
@SuppressWarnings("unchecked")
public class JCoRecord {

    private final Map<String, Object> metaData;

    private final boolean tables;

    private Map<String, Object> values;

    JCoRecord(Map<String, Object> metaData, boolean tables) {
        this.metaData = metaData;
        this.tables = tables;
    }

    Map<String, Object> row() {
        if (values == null) {
            values = newRow();
        }
        return values;
    }

    Map<String, Object> newRow() {
        Map<String, Object> row = new LinkedHashMap<>();
        metaData.forEach((field, type) -> row.put(field, type instanceof Map
                ? (tables ? new JCoTable((Map<String, Object>) type) : new JCoStructure((Map<String, Object>) type))
                : convert(null, (String) type)));
        return row;
    }

    private Object type(String field) {
        if (!metaData.containsKey(field)) {
            throw new IllegalArgumentException("Field " + field + " does not exist in " + metaData.keySet());
        }
        return metaData.get(field);
    }

    public Object getValue(String field) {
        type(field);
        return row().get(field);
    }

    public String getString(String field) {
        Object value = getValue(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) convert(getValue(field), "BCD");
    }

    public Date getDate(String field) {
        return (Date) convert(getValue(field), "DATE");
    }

    public JCoStructure getStructure(String field) {
        Object value = getValue(field);
        if (!(value instanceof JCoStructure)) {
            throw new IllegalArgumentException("Field " + field + " is not a structure");
        }
        return (JCoStructure) value;
    }

    public JCoTable getTable(String field) {
        Object value = getValue(field);
        if (!(value instanceof JCoTable)) {
            throw new IllegalArgumentException("Field " + field + " is not a table");
        }
        return (JCoTable) value;
    }

    public void setValue(String field, Object value) {
        Object type = type(field);
        if (type instanceof Map) {
            ((JCoRecord) row().get(field)).load(value);
        } else {
            row().put(field, convert(value, (String) type));
        }
    }

    public JCoFieldIterator getFieldIterator() {
        return new JCoFieldIterator(this, new ArrayList<>(metaData.keySet()).iterator());
    }

    String getTypeAsString(String field) {
        Object type = type(field);
        return type instanceof Map ? (tables ? "TABLE" : "STRUCTURE") : (String) type;
    }

    /** Takes the values of a record of the same fields, or of a map of field values. */
    void load(Object source) {
        (source instanceof JCoRecord ? ((JCoRecord) source).row() : (Map<String, Object>) source).forEach(this::setValue);
    }

    boolean matches(Map<String, Object> expected) {
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            Object type = type(entry.getKey());
            Object actual = row().get(entry.getKey());
            boolean same = type instanceof Map ? ((JCoRecord) actual).matches((Map<String, Object>) entry.getValue())
                    : same(convert(entry.getValue(), (String) type), actual);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object expected, Object actual) {
        if (expected instanceof BigDecimal && actual instanceof BigDecimal) {
            return ((BigDecimal) expected).compareTo((BigDecimal) actual) == 0;
        }
        return Objects.equals(expected, actual);
    }

    /** The values as plain data: nested records as maps or lists of rows, dates as yyyy-MM-dd. */
    Object toData() {
        Map<String, Object> data = new LinkedHashMap<>();
        row().forEach((field, value) -> data.put(field, value instanceof JCoRecord ? ((JCoRecord) value).toData()
                : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value));
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + toData();
    }

    /**
     * NUM text is kept as given here, with no length, zero padding or digit check, while JCo pads
     * NUMC values with leading zeros to the field length. A text that is no number or date fails
     * with NumberFormatException or IllegalArgumentException instead of JCo's ConversionException.
     */
    static Object convert(Object value, String type) {
        boolean blank = value == null || value.toString().trim().isEmpty();
        switch (type) {
            case "CHAR":
            case "NUM":
            case "STRING":
                return value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyyMMdd").format(value) : value.toString();
            case "BCD":
                return value instanceof BigDecimal ? value : blank ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            case "INT":
                return value instanceof Number ? ((Number) value).intValue() : blank ? 0 : Integer.parseInt(value.toString().trim());
            case "FLOAT":
                return value instanceof Number ? ((Number) value).doubleValue() : blank ? 0d : Double.parseDouble(value.toString().trim());
            case "DATE":
                if (value instanceof Date || blank) {
                    return blank ? null : value;
                }
                String text = value.toString().trim();
                try {
                    return new SimpleDateFormat(text.length() == 8 ? "yyyyMMdd" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Value " + text + " is not a date", e);
                }
            default:
                throw new IllegalArgumentException("Type " + type + " is not known");
        }
    }
}
