/*
 * Data chooser for a query whose rows carry a "kontrahent" column, run through
 * ExecuteQueryDataChooser. When every row's "kontrahent" equals the typed text, it reruns the
 * query without that text so the full list appears.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCKontrahent implements DataChooser 
{
	/**
	 * Static and shared by all instances. The size method asks a fresh ExecuteQueryDataChooser for
	 * the count rather than reading this field.
	 */
	public static int size;
	public static Logger log = Logger.getLogger(DCKontrahent.class);
	public static String nameDCKEYColumnForQuery = "kontrahent";
	public DCKontrahent()
	{
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
	/*
	 * Pobiera wyniki zapytania i w razie potrzeby ponawia je bez filtra (patrz DataChooserTools.checkNoOfResults)
	 */
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{

		List<Map<String, String>> result = new ArrayList<Map <String, String>>();
		
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Zeroed before the check so that a nested unfiltered rerun, which sets it, is not
		// overwritten by the test below.
		size = 0;
		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);
		if (size == 0)
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}
}
