/*
 * Data chooser for the responsible-person field that lists users through CustUserChooser. Both the
 * count and the row methods first write a roles key into the caller's mCustomKeys to restrict the
 * users returned.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P0076.procesumow.tools.CustUserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Osoba Odpowiedzialna
public class DCOsobaOdpowiedzialna implements DataChooser {
    /**
     * Static and shared by all instances; each row call overwrites it.
     */
    public static int size;
    public static Logger log = Logger.getLogger(DCOsobaOdpowiedzialna.class);

    public int getDataChooserResultSize(Map<String, String> mCriteria,Map<String, String> mCustomKeys) {
        // Overwrites any roles value already in the custom keys; the same string is set in both
        // methods, so both calls see the same restriction.
        mCustomKeys.put("roles", "stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe");
        return new CustUserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,int nLimit, String sOrderProperty, String sOrder,Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        mCustomKeys.put("roles", "stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe");
        CustUserChooser custUserChooser = new CustUserChooser();
        List<Map<String, String>> resuList = custUserChooser.getDataChooserResult(nStartItem, nLimit,sOrderProperty, sOrder, mCriteria, mCustomKeys);
        this.size = custUserChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
        return resuList;

    }
}
