// Stand-in for the component library's dynamic table helpers (com.talrarex.CUF): tables kept in the process context as ";"-joined columns.
package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dynamic table of a form is kept in the process context as one value per column: the column's cells
 * joined with ";". A missing or empty column has no cells; a shorter column is filled with empty cells.
 */
public class DynamicTableFunctions {

    private static final String SEPARATOR = ";";

    public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, ?> contextMap, String... colIDs) {
        List<String[]> columns = new ArrayList<>();
        int rows = 0;
        for (String colID : colIDs) {
            Object value = contextMap.get(colID);
            String[] cells = value == null || value.toString().isEmpty() ? new String[0] : value.toString().split(SEPARATOR, -1);
            columns.add(cells);
            rows = Math.max(rows, cells.length);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            Map<String, String> record = new LinkedHashMap<>();
            for (int col = 0; col < colIDs.length; col++) {
                String[] cells = columns.get(col);
                record.put(colIDs[col], row < cells.length ? cells[row] : "");
            }
            result.add(record);
        }
        return result;
    }

    public static Map<String, Object> convertFromListOfMapsToMap(List<Map<String, String>> records, String... colIDs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String colID : colIDs) {
            List<String> cells = new ArrayList<>();
            for (Map<String, String> record : records) {
                String cell = record.get(colID);
                cells.add(cell == null ? "" : cell);
            }
            result.put(colID, String.join(SEPARATOR, cells));
        }
        return result;
    }

    /** The cells of each row: for one column its values, for more the row's cells joined with ";". */
    public static List<String> convertFromColumnsToRows(Map<String, ?> contextMap, String[] colIDs) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> record : convertFromMapToListOfMaps(contextMap, colIDs)) {
            rows.add(String.join(SEPARATOR, record.values()));
        }
        return rows;
    }

    /** The table's columns with the record appended as its last row. */
    public static Map<String, Object> addRecords(Map<String, ?> contextMap, String[] colIDs, Map<String, String> record) {
        List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
        records.add(record);
        return convertFromListOfMapsToMap(records, colIDs);
    }

    /** The columns of the rows whose cells equal every condition; an empty map when no row does. */
    public static Map<String, Object> findRecordsAllConditions(Map<String, ?> contextMap, String[] colIDs,
            Map<String, String> conditions) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> record : convertFromMapToListOfMaps(contextMap, colIDs)) {
            if (meetsAll(record, conditions)) {
                found.add(record);
            }
        }
        return found.isEmpty() ? new LinkedHashMap<>() : convertFromListOfMapsToMap(found, colIDs);
    }

    /** The table's columns after the rows that meet every condition got the values to update. */
    public static Map<String, Object> updateRecordsAllConditions(Map<String, ?> contextMap, String[] colIDs,
            Map<String, String> conditions, Map<String, String> toUpdate) {
        List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
        for (Map<String, String> record : records) {
            if (meetsAll(record, conditions)) {
                record.putAll(toUpdate);
            }
        }
        return convertFromListOfMapsToMap(records, colIDs);
    }

    private static boolean meetsAll(Map<String, String> record, Map<String, String> conditions) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            if (!condition.getValue().equals(record.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
