package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.ExportConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Audit extractor
 */
public class AuditExtractor {

	/**
	 * The locale is captured once when the extractor is built, so translations use the caller's
	 * locale at construction time.
	 */
	private Locale locale = LocaleContextHolder.getLocale();
	/**
	 * Map from audit type id to its display name, filled once per extractor.
	 */
	private HashMap<String, String> auditTypesTranslation = AuditTypes.getIdNamePairs();

	public void extract() throws Exception {

	}

	public void close() {

	}

	public AuditExtractor(ExportConfig exportConfig) {
	}

	/**
	 * Get {@link String} text translation
	 * 
	 * @param text
	 *            {@link String}
	 * 
	 * @return {@link String}
	 */
	public String getTextTranslation(final String text) {
		return MessageHelper.getOptionalMessage(text, locale);
	}

	/**
	 * Get {@link String} audit type translation
	 * 
	 * @param auditType
	 *            {@link String}
	 * 
	 * @return {@link String}
	 */
	public String getAuditTypeTranslation(final String auditType) {
		// Returns null for an id that is not in the map.
		return auditTypesTranslation.get(auditType);
	}
}
