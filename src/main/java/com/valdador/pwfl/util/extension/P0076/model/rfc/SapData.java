/*
 * Stores one table row as a map from column name to string value: putData copies a whole row in,
 * setValueOf and getValueOf write and read single columns, and getData and getAllKeys expose the
 * live map itself.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SapData {
	private Map<String, String> data;
	
	public SapData(){
		this.data = new HashMap<String, String>();
	}
	/**
	 * Puts data of one row into SapData object.
	 * 
	 * @param tableRow 
	 */
	public void putData(Map<String, Object> tableRow) {
		// Each value is cast to String, so a non-String value throws ClassCastException, and a
		// repeated key overwrites the earlier value.
		for ( String key : tableRow.keySet() ) {
			setValueOf(key, (String) tableRow.get(key));
		}
	}
	
	public Map<String, String> getData() {
		return data;
	}

	public void setValueOf(String key, String value) {
		data.put(key, value);
	}
	
	public String getValueOf(String key) {
		return data.get(key);
	}
	
	public Set<String> getAllKeys(){
		return data.keySet();	
	}
}
