/*
 * Audit storage contract that adds paged, filtered reads, per-type mean durations and bulk deletes
 * to the generic EditableDao operations.
 */
package com.valdador.pwfl.audit.dao;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.support.EditableDao;

import java.util.Date;
import java.util.HashMap;

public interface AuditDao extends EditableDao<Audit, Long> {

    /** The page of audits that match the filters, sorted by the named Audit property, with their number. */
    AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig);

    /**
     * Lookup by id; AuditDaoImpl delegates to get, which gives null when no row matches.
     */
    Audit getAudit(Long lAuditId);

    /** The mean duration in milliseconds by audit type. */
    HashMap<String, Long> getAvgDurations();

    /** Deletes the audits started up to the date; returns their number. */
    int deleteAudits(Date endDate);

    /** Deletes the audits started in the range, both ends included; returns their number. */
    int deleteAudits(Date startDate, Date endDate);

    /**
     * Deletes every audit of that user id and returns how many rows were removed.
     */
    int deleteAudits(String userId);
}
