/*
 * Reuses EksportFakturyZ4's export logic but overrides its two lookup hooks, so the table is built
 * from Z.idsTabelaDekretacjiTransportowe and the purchase-order number and item come from
 * nr_zlecenia_t1 and nr_pozycji_t1, which also decides which rows Z4 treats as item rows.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.valdador.pwfl.util.extension.P0076.Z;

import java.util.HashMap;
import java.util.Map;

class EksportFakturyZ0_Z1_Z2 extends EksportFakturyZ4 {

    private static Map<String, String> customItemDataParameters = new HashMap<>();
    private static String[] naglowkiTabelaDekretacji;

    static {
        customItemDataParameters.put("PO_NUMBER", "nr_zlecenia_t1");
        customItemDataParameters.put("PO_ITEM", "nr_pozycji_t1");
        naglowkiTabelaDekretacji = Z.idsTabelaDekretacjiTransportowe;
    }

    @Override
    protected String getCustomParameter(String parametreKey) {
        return customItemDataParameters.get(parametreKey);
    }

    @Override
    protected String[] getNaglowkiTabelaDekretacji() {
        return naglowkiTabelaDekretacji;
    }
}
