/*
 * Lists the users for a process step by handing off to CustUserChooser, after turning the id_roli
 * criterion into a roles custom key.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P0076.procesumow.tools.CustUserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UsersListByStep implements DataChooser {

	private static int size;
	private static Logger log = Logger.getLogger(UsersListByStep.class);
	
	/**
	 * Passes the maps on unchanged, so the roles key is there only if getDataChooserResult or the
	 * caller has already added it.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		return new CustUserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);

	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		String sIdLoginu = mCriteria.get("id_roli");
		log.info("id_loginu_uzytkownika: " + sIdLoginu);
		// Both maps belong to the caller and are changed in place. With id_roli 5, the custom keys
		// gain roles stelmet_fakt:st_faktury:5, and id_roli is removed from the criteria.
		mCustomKeys.put("roles", "stelmet_fakt:st_faktury:"+ sIdLoginu);
		mCriteria.remove("id_roli");
		
		CustUserChooser custUserChooser = new CustUserChooser();

		List<Map<String, String>> resuList = custUserChooser.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		size = custUserChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		
		return resuList;
	}

}
