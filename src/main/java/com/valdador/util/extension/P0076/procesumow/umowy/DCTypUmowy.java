/*
 * Data chooser for the contract type field. Rows come from CustDataChooser keyed on the typ_umowy
 * column, while the size method asks ExecuteQueryDataChooser directly.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P0076.procesumow.tools.CustDataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Typ Umowy
public class DCTypUmowy implements DataChooser{
	/**
	 * Static, so every instance shares it; each getDataChooserResult call overwrites it.
	 */
	public static int size;
	public static Logger log = Logger.getLogger(DCTypUmowy.class);
	/**
	 * Column name passed to CustDataChooser; being public and static, it is shared by every
	 * instance.
	 */
	public static String nameDCKEYColumnForQuery = "typ_umowy";
	
	public int getDataChooserResultSize(Map<String, String> mCriteria,Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		CustDataChooser custDataChooser = new CustDataChooser(nameDCKEYColumnForQuery);
		List<Map<String, String>> result = custDataChooser.getDataChooserResult(nStartItem, nLimit,
				sOrderProperty, sOrder, mCriteria, mCustomKeys);
		this.size = custDataChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}
}
