/*
 * Checks the RfcBapiManager helpers that describe and run SAP functions against a SapFolder rule,
 * which defines functions from JSON specs of imports, exports, tables and canned answers. The
 * helpers take connection properties and the destination name from RFCSap, plus a function name
 * and sometimes a parameter name. One test also captures RFCSap's log output, and another checks
 * that reading a table's columns leaves the function uncalled.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.valdador.pwfl.ContextTest;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;

public class RfcBapiManagerTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Test
    public void gettersDescribeTheFunctionsOfSap() throws Exception {
        // Imports and exports may be single fields or structures; each answer gives the table rows
        // returned when the imports match, here one T_POSITIONS row for I_VBELN 90000001.
        sap.function("Z_GET_FAKTURA", """
                {"imports": {"I_VBELN": "CHAR", "I_OPCJE": {"JEZYK": "CHAR"}},
                 "exports": {"E_HEADER": {"BUKRS": "CHAR", "NETWR": "BCD"}, "E_ERNAM": "CHAR"},
                 "tables": {"T_POSITIONS": {"POSNR": "CHAR", "NETWR": "BCD"}},
                 "answers": [{"imports": {"I_VBELN": "90000001"}, "tables": {"T_POSITIONS": [{"POSNR": "000010", "NETWR": 100}]}}]}
                """);
        Properties connection = RFCSap.getConnectionProperties();
        String destination = RFCSap.SAP_DESTINATION_NAME;

        // The names come back in the order the spec declares them.
        assertEquals(Arrays.asList("I_VBELN", "I_OPCJE"),
                RfcBapiManager.getBAPIFunctionParamsWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA"));
        assertEquals(Arrays.asList("E_HEADER", "E_ERNAM"),
                RfcBapiManager.getBAPIFunctionExportsWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA"));
        assertEquals(Arrays.asList("T_POSITIONS"),
                RfcBapiManager.getBAPIFunctionTablesNamesWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA"));
        Map<String, String> columns = new HashMap<>();
        columns.put("POSNR", "CHAR");
        columns.put("NETWR", "BCD");
        assertEquals(columns,
                RfcBapiManager.getBAPITableColumnNamesWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA", "T_POSITIONS"));

        // The structures and table are empty instances: the CHAR field reads "", the BCD field
        // zero, and the table has no rows.
        JCoStructure options = RfcBapiManager.getBAPIFunctionImportStructureWithDestinationDataProvider(connection, destination,
                "Z_GET_FAKTURA", "I_OPCJE");
        assertEquals("", options.getString("JEZYK"));
        JCoStructure header = RfcBapiManager.getBAPIFunctionExportStructureWithDestinationDataProvider(connection, destination,
                "Z_GET_FAKTURA", "E_HEADER");
        assertEquals(BigDecimal.ZERO, header.getBigDecimal("NETWR"));
        JCoTable positions = RfcBapiManager.getBAPITableParamWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA",
                "T_POSITIONS");
        assertEquals(0, positions.getNumRows());

        HashMap<String, Object> imports = new HashMap<>();
        imports.put("I_VBELN", "90000001");
        // Runs the function with these imports, and the canned answer's row is rendered as text
        // containing both of its values.
        String table = RfcBapiManager.showBAPITableWithDestinationDataProvider(connection, destination, "Z_GET_FAKTURA", "T_POSITIONS",
                imports, null);
        assertTrue(table, table.contains("000010") && table.contains("100"));

        StringWriter log = new StringWriter();
        // The appender is attached to RFCSap's logger only for this call and removed in finally,
        // so later logging is not captured.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(RFCSap.class).addAppender(appender);
        try {
            RFCSap.GetAllTablesWithParams("Z_GET_FAKTURA");
        } finally {
            Logger.getLogger(RFCSap.class).removeAppender(appender);
        }
        assertTrue(log.toString(), log.toString().contains("Tabela T_POSITIONS, zawiera nast\u0119puj\u0105ce kolumny:"));
    }

    @Test
    public void theColumnsOfAWritingFunctionsTableAreReadWithoutCallingIt() throws Exception {
        // "write": true marks a writing function, and sap.calls records its invocations; an empty
        // list after the lookup proves the columns came from metadata alone.
        sap.function("Z_SET_POSITIONS", """
                {"write": true, "tables": {"T_POSITIONS": {"POSNR": "CHAR"}}}
                """);

        assertEquals(Collections.singletonMap("POSNR", "CHAR"), RfcBapiManager.getBAPITableColumnNamesWithDestinationDataProvider(
                RFCSap.getConnectionProperties(), RFCSap.SAP_DESTINATION_NAME, "Z_SET_POSITIONS", "T_POSITIONS"));
        assertTrue(sap.calls("Z_SET_POSITIONS").isEmpty());
    }
}
