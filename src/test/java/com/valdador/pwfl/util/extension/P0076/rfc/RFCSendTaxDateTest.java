/*
 * Checks that RFCSendTaxDate.sendTaxDate sends its map of imports to Z_SET_VATDATE and returns the
 * SUBRC export as an Integer. The answer matching the first I_BELNR gives 0, while the answer with
 * no imports covers every other call and gives 4.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class RFCSendTaxDateTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Test
    public void sendTaxDateRecordsTheDateAndGivesSapsReturnCode() throws Exception {
        sap.function("Z_SET_VATDATE", """
                {"write": true, "imports": {"I_BELNR": "CHAR", "I_GJAHR": "NUM", "I_VATDATE": "DATE"}, "exports": {"SUBRC": "INT"},
                 "answers": [{"imports": {"I_BELNR": "5105600001"}, "exports": {"SUBRC": 0}}, {"exports": {"SUBRC": 4}}]}
                """);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("I_BELNR", "5105600001");
        parameters.put("I_GJAHR", "2024");
        parameters.put("I_VATDATE", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"));

        assertEquals(Integer.valueOf(0), RFCSendTaxDate.sendTaxDate(parameters, null, null, null, null, null, null, null, null));
        // The recorded call shows the Date written as yyyy-MM-dd and I_GJAHR passed on as the
        // string it was given.
        assertEquals("{\"imports\":{\"I_BELNR\":\"5105600001\",\"I_GJAHR\":\"2024\",\"I_VATDATE\":\"2024-03-15\"}}",
                sap.calls("Z_SET_VATDATE").get(0));

        // Changing only I_BELNR makes the first answer miss, so the fallback SUBRC comes back.
        parameters.put("I_BELNR", "5105600002");
        assertEquals(Integer.valueOf(4), RFCSendTaxDate.sendTaxDate(parameters, null, null, null, null, null, null, null, null));
    }
}
