package com.valdador.pwfl.util.extension.P0076.model.finders;

import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;

import java.util.Map;

/**
 * SapData model object contains fields equal to columns
 * from output RFC fields.
 *
 * All classes that implement SapDataFinder interface have to provide
 * returned type Map<String, SapData> that is imagined as table where
 * every entry represents row, and every RFC column name is transformed to field.
 *
 *Interface provides single access point to SAP endpoint.
 *Medium of returning data from SAP is deliberately hidden in 
 *return type. It is free and custom for every implementation
 *class to decide how to retrieve data from SAP, as long as it returns
 *desired type.
 *
 *If there's going to be the need to use SAP methods that return
 *data in different format, this category of objects has to
 *grow. The user has then to correctly determine format and
 *chose appropriate implementation
 *
 */

public interface SapDataFinder {
	/**
	 * Each call returns a map read as a table: every entry is one row, and every RFC column name
	 * is a key inside its SapData. Implementations may ignore arguments they do not need.
	 */
	Map<String, SapData> getSapData(String sapBapiFunction, String sapBapiTable, Map<String, Object> importParameters);
}
