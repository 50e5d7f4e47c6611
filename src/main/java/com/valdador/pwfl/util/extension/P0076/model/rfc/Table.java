/*
 * Holds a JCo table together with a map of its column type names.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import com.sap.conn.jco.JCoTable;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Pairs a JCo table with the types of its columns, as Structure does for a structure.
 */
@Getter
@Setter
public class Table {

	private JCoTable jcoTable;
	private Map<String, String> types;
}
