package com.valdador.pwfl.util.extension.P0076;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

public class CustUserChooser implements DataChooser {

	/**
	 * Static and shared by every instance and thread: the size held is the one from the most
	 * recent search, whatever its criteria.
	 */
	public static int size = 0;
	public static String nameDCKEYColumnForQuery = "fullName";

	@Override
	public List<Map<String, String>> getDataChooserResult(
			int nStartItem , int nLimit, String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		UserChooser userChooser = new UserChooser();
		
		// The caller's sort property and order are ignored; results are always sorted by first
		// name ascending.
		List<Map<String, String>> resultList = userChooser.getDataChooserResult(nStartItem , nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		
		return resultList;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Returns the count for the criteria passed here.
		return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
	
}
