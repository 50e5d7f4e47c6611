// Stand-in for SAP JCo's JCoField: one field of a record, read at its current row.
package com.sap.conn.jco;

public class JCoField {

    private final JCoRecord record;

    private final String name;

    JCoField(JCoRecord record, String name) {
        this.record = record;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return record.getValue(name);
    }

    public String getTypeAsString() {
        return record.getTypeAsString(name);
    }

    /**
     * Gives the field name here, not the metadata description that JCo returns.
     */
    public String getDescription() {
        return name;
    }

    public JCoStructure getStructure() {
        return record.getStructure(name);
    }
}
