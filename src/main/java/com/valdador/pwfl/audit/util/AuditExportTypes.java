package com.valdador.pwfl.audit.util;

/**
 * Audit export types enum
 */
public enum AuditExportTypes {
	
	/**
	 * Supported output formats for exporting audit entries.
	 */
	PDF, XLS;
}
