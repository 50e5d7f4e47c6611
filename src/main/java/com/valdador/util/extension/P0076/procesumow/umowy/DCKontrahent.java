/*
 * Data chooser for the counterparty field. Rows come from CustDataChooser keyed on the kontrahent
 * column, while the size method asks ExecuteQueryDataChooser directly.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P0076.procesumow.tools.CustDataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Kontrahent
public class DCKontrahent implements DataChooser {
	/**
	 * Static, so every instance shares it; each getDataChooserResult call overwrites it with the
	 * count for that call's criteria.
	 */
	public static int size;
	public static Logger log = Logger.getLogger(DCKontrahent.class);
	/**
	 * Column name passed to CustDataChooser; being public and static, it is shared by every
	 * instance.
	 */
	public static String nameDCKEYColumnForQuery = "kontrahent";

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		CustDataChooser custDataChooser = new CustDataChooser(nameDCKEYColumnForQuery);
		List<Map<String, String>> result = custDataChooser.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		this.size = custDataChooser.getDataChooserResultSize(mCriteria, mCustomKeys);

		return result;
	}
}
