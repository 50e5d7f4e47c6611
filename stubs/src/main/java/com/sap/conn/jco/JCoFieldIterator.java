// Stand-in for SAP JCo's JCoFieldIterator: the fields of a record in the order its data file lists them.
package com.sap.conn.jco;

import java.util.Iterator;

public class JCoFieldIterator {

    private final JCoRecord record;

    private final Iterator<String> names;

    JCoFieldIterator(JCoRecord record, Iterator<String> names) {
        this.record = record;
        this.names = names;
    }

    public boolean hasNextField() {
        return names.hasNext();
    }

    public JCoField nextField() {
        return new JCoField(record, names.next());
    }
}
