package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.support.EditableService;

import java.util.Date;
import java.util.HashMap;

/**
 * Service over stored audits; the paged query also reports the total match count so a grid can
 * page without a second call.
 */
public interface AuditService extends EditableService<Audit, Long> {

	/**
	 * 
	 * @param orderBy
	 * @param bAsc
	 * @param iOffset
	 * @param iLimit
	 * @param filterConfig
	 * @return objekt z listą wyników pobrania audytów oraz liczbą wszystkich wyników, które mogłyby być pobrane bez ograniczeń startu i limitu
	 */
	AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig);
	
	Audit getAudit(Long lAuditId);
	
	HashMap<String, Long> getAvgDurations();
	
	/**
	 * Each delete returns the number of audits removed; filtering by date range or user is left to
	 * the DAO.
	 */
	int deleteAudits(Date endDate);
	
	int deleteAudits(Date startDate, Date endDate);
	
	int deleteAudits(String userId);
	
}
