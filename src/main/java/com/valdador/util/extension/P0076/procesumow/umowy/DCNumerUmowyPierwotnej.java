/*
 * Data chooser for the original contract number window, backed by ExecuteQueryDataChooser with a
 * default order of numer_umowy_win ascending. The count method sets that order only when
 * order_value is missing. The row method always sets it and then lets a non-empty sOrderProperty
 * override it. Both methods fill absent window criteria with an empty string in the caller's map
 * before querying.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Numer Umowy Pierwotnej
public class DCNumerUmowyPierwotnej implements DataChooser {
	/**
	 * Static and shared by all instances; each row call overwrites it with that call's count.
	 */
	public static int size;
	public static String[] arrayWindowIdsCriteria = {"numer_umowy_pierwotnej_win", "identyfikator_umowy_pie_win",
			"kontrahent_win", "nip_kontrahenta_win", "numer_kontrahenta_win", "data_zawarcia_win",
			"sposob_zamkniecia_umowy_win", "data_obowiazywania_do_win", "data_obowiazywania_od_win",
			"osoba_odpowiedzialna_win", "przedmiot_umowy_win", "numer_umowy_win", "adres_kontrahenta_win",
			"krszdg_kontrahenta_win", "regonpesel_kontrahenta_win", "status_umowy_win", "osoba_odpowiedzialna_lo_win",
			"typ_umowy_win"};
	public static Logger log = Logger.getLogger(DCNumerUmowyPierwotnej.class);

    public int getDataChooserResultSize(Map<String, String> mCriteria,
                                        Map<String, String> mCustomKeys) {
        // order_dir is set only together with a missing order_value, so an order_value supplied
        // without order_dir stays without a direction.
        if(mCriteria.get("order_value")==null){
            mCriteria.put("order_value", "numer_umowy_win");
            mCriteria.put("order_dir", "asc");
        }
        for(String index : arrayWindowIdsCriteria){
            if(mCriteria.get(index)==null){
                mCriteria.put(index, "");
            }
        }
        return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
    }
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
                                                          int nLimit, String sOrderProperty, String sOrder,
                                                          Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        log.debug("wykonuj\u0119 operacje maj\u0105ce na celu dostosowanie dzia\u0142anie okna do parametr\u00f3w QDC");
		/**
		 * ustawienie sortowania domyślnie
		 */
		mCriteria.put("order_value", "numer_umowy_win");
		mCriteria.put("order_dir", "asc");
		// sOrderProperty must not be null. An empty one keeps numer_umowy_win asc, while e.g.
		// "kontrahent_win" with "desc" replaces both keys; sOrder is copied as given, even if
		// null.
		if(!sOrderProperty.isEmpty()){
			mCriteria.put("order_value", sOrderProperty);
			mCriteria.put("order_dir", sOrder);
		}
        for(String index : arrayWindowIdsCriteria){
            if(mCriteria.get(index)==null){
                mCriteria.put(index, "");
            }
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
        // The order reaches the query both through mCriteria and as the explicit sOrderProperty
        // and sOrder arguments.
        result = qdc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
        size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);

        return result;
    }
}
