/*
 * Data chooser that runs a configured query through ExecuteQueryDataChooser and counts the
 * results. When the typed text is not empty and every returned row's key column equals it,
 * DataChooserTools.checkNoOfResults clears the text and calls this method again, so the full list
 * is shown.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Klasa zliczająca wyniki z danego query
 *
 */
public class CustDataChooser implements DataChooser 
{
	/**
	 * Held per instance; getDataChooserResultSize returns whatever the last
	 * getDataChooserResult call on this chooser left here.
	 */
	public int size;
	public String nameDCKEYColumnForQuery = "fullName";
	public CustDataChooser(String nameDCKEYColumnForQuery)
	{
		this.nameDCKEYColumnForQuery = nameDCKEYColumnForQuery;
	}
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> result = new ArrayList<Map <String, String>>();
	
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Zeroed before the check. If checkNoOfResults reruns this method, the nested call sets
		// size for the unfiltered query, and the test below keeps that value. Otherwise size is
		// still zero and is taken from the filtered query.
		size = 0;
		
		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);
		if (size == 0)
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		return size;
	}

}
