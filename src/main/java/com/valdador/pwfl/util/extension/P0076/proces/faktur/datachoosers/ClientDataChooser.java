/*
 * Runs the generic ExecuteQueryDataChooser for client lookups after rewriting every backslash in
 * the query parameter of the criteria to a percent sign; both methods apply that rewrite before
 * delegating.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Klasa odpowiedzialna za pobieranie danych klientów z bazy danych oraz uzupełnienie pól powiązanych
 */

public class ClientDataChooser implements DataChooser {   
	
	/**
	 * Public and shared by all instances; each getDataChooserResult call sets it to the delegate's
	 * total count.
	 */
	public static int size;

	public static final String DCKEY = "GetDataChooserContentServlet_parameter_query";
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();
		// Rewrites the caller's criteria map in place, so the delegate and any later user of the
		// map see the changed value.
		this.convertDCKEY(mCriteria);
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		result = qdc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		this.convertDCKEY(mCriteria);
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
	
	private void convertDCKEY(Map<String, String> mCriteria) {
		String dcKey = mCriteria.get(DCKEY);
		
		if (dcKey != null) {
			// The regex matches one literal backslash, and each one becomes %.
			dcKey = dcKey.replaceAll("\\\\", "%");
			mCriteria.put(DCKEY, dcKey);
		}
	}

}
