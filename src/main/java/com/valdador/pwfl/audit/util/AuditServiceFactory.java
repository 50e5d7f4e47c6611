/*
 * Looks up the Spring bean named "auditService" and returns it cast to AuditService, for code that
 * has no injection.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.util.SpringContext;

/**
 * Audit service factory
 */
public class AuditServiceFactory {

	/**
	 * @return {@link AuditService}
	 */
	public static AuditService getAuditService() {
		return (AuditService) SpringContext.getInstance().getBean("auditService");
	}
}
