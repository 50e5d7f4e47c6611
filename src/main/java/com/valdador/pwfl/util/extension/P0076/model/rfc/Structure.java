/*
 * Pairs a JCoStructure with a map of string types; both start null and are only read and written
 * through the getters and setters, with no link between them.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import com.sap.conn.jco.JCoStructure;

import java.util.Map;

	public class Structure {
		private JCoStructure jcoStructure;		
		private Map<String, String> types;
		
		public Map<String, String> getTypes() {
			return types;
		}
		public void setTypes(Map<String, String> types) {
			this.types = types;
		}
		public JCoStructure getJcoStructure() {
			return jcoStructure;
		}
		public void setJcoStructure(JCoStructure jcoStructure) {
			this.jcoStructure = jcoStructure;
		}
	}
