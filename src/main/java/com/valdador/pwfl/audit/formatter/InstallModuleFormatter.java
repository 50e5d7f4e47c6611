/*
 * Shows an installed module as its name, then its file name, both copied from the stored params.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Records an installed module: its name and file.
 */
public class InstallModuleFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		formattedMap.put(AuditParamsNames.MODULE_NAME.toString(), map.get("moduleName"));
		// The stored "fileName" is filed under MODULE_FILE_NAME; a missing one gives a null value.
		formattedMap.put(AuditParamsNames.MODULE_FILE_NAME.toString(), map.get("fileName"));
		return formattedMap;
	}
}
