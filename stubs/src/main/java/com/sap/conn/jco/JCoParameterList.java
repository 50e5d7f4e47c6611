// Stand-in for SAP JCo's JCoParameterList: the imports, exports or tables of a function of the SAP stand-in.
package com.sap.conn.jco;

import java.util.Map;

public class JCoParameterList extends JCoRecord {

    private JCoParameterList(Map<String, Object> metaData, boolean tables) {
        super(metaData, tables);
    }

    @SuppressWarnings("unchecked")
    static JCoParameterList of(Object metaData, boolean tables) {
        return metaData == null || ((Map<String, Object>) metaData).isEmpty() ? null
                : new JCoParameterList((Map<String, Object>) metaData, tables);
    }
}
