/*
 * Column headers for both exports, in display order; each name is also a translation key.
 */
package com.valdador.pwfl.audit.util;

public enum PdfTableHeaders {

	AUDIT_PDFTABLEHEADERS_USERS,
	AUDIT_PDFTABLEHEADERS_AUDITNAME,
	AUDIT_PDFTABLEHEADERS_STARTTIME,
	AUDIT_PDFTABLEHEADERS_STOPTIME,
	AUDIT_PDFTABLEHEADERS_DURATION;

}
