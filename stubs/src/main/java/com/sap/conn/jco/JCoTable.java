// Stand-in for SAP JCo's JCoTable: rows of typed columns with a current row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class JCoTable extends JCoRecord {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    private int row;

    JCoTable(Map<String, Object> columns) {
        super(columns, false);
    }

    @Override
    Map<String, Object> row() {
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("Table of " + rows.size() + " rows has no row " + row);
        }
        return rows.get(row);
    }

    public int getNumRows() {
        return rows.size();
    }

    public void firstRow() {
        row = 0;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void appendRow() {
        rows.add(newRow());
        row = rows.size() - 1;
    }

    public void deleteRow() {
        row();
        rows.remove(row);
        row = Math.max(0, Math.min(row, rows.size() - 1));
    }

    /** Replaces the rows by those of a table of the same columns, or of a list of maps of column values. */
    @Override
    void load(Object source) {
        List<Object> sourceRows = source instanceof JCoTable ? new ArrayList<>(((JCoTable) source).rows) : (List<Object>) source;
        rows.clear();
        for (Object sourceRow : sourceRows) {
            appendRow();
            super.load(sourceRow);
        }
    }

    @Override
    Object toData() {
        int current = row;
        List<Object> data = new ArrayList<>();
        for (row = 0; row < rows.size(); row++) {
            data.add(super.toData());
        }
        row = current;
        return data;
    }
}
