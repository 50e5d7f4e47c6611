/*
 * Carries an RFC call's results as plain maps, keyed by field or column name.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of an RFC call: the export fields and the rows of the requested table, each null when
 * the call's result type did not ask for it.
 */
@Getter
@Setter
public class Response {

	private Map<String, Object> fields;
	/**
	 * One map for each row of the returned table.
	 */
	private List<Map<String, Object>> table;
}
