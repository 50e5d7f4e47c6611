// Stand-in for SAP JCo's JCoStructure: one row of typed fields.
package com.sap.conn.jco;

import java.util.Map;

public class JCoStructure extends JCoRecord {

    JCoStructure(Map<String, Object> fields) {
        super(fields, false);
    }
}
