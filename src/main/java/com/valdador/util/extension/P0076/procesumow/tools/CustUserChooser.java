/*
 * User chooser that filters by full name and sorts by first name ascending. When every row's full
 * name equals the typed text, it reruns the query without that text so the full list is shown.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

/**
 * Wlasny user chooser sluzacy do zliczania wyników filtrowanych po imieniu i nazwisku
 */
public class CustUserChooser implements DataChooser {
	/**
	 * Static, so it is shared by every instance. getDataChooserResultSize below does not read it
	 * and asks a new UserChooser instead.
	 */
	public static int size;
	public static String nameDCKEYColumnForQuery = "fullName";

	public CustUserChooser() {
	}	
	

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		// Writes into the caller's map, so mCustomKeys must not be null, and it keeps the filter
		// key afterwards.
		mCustomKeys.put("filterBy", "fullName");
	
		UserChooser userChooser = new UserChooser();
		List<Map<String, String>> resultList = userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		
		size = 0;
		resultList = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, resultList);
		if (size == 0)
			size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		
		return resultList;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
	
}
