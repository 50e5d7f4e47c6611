/*
 * Log4j appender that turns each logging event into an Audit built only from MDC values, ignoring
 * the message, and saves it through the injected AuditDao.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.dao.AuditDao;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stores each record of the catch-all audit logger as an audit row, from the fields that Audit.log() puts in
 * the MDC. Those are escaped for SQL text; the row takes them as parameters, so the escaping is undone.
 */
public class AuditAppender extends AppenderSkeleton {

    public static final String NAME = "pm_audits";

    private final AuditDao dao;

    public AuditAppender(AuditDao dao) {
        this.dao = dao;
        setName(NAME);
    }

    @Override
    protected void append(LoggingEvent event) {
        Audit audit = new Audit();
        // Numeric fields are read as Long objects, so the MDC must hold a Long or nothing under
        // these keys; any other type fails with a ClassCastException.
        audit.setId((Long) event.getMDC("auditId"));
        audit.setUserId(text(event, "userId"));
        audit.setIpAddress(text(event, "ipAddress"));
        audit.setThreadId(text(event, "threadId"));
        audit.setAuditType(text(event, "auditType"));
        audit.setAuditStarted((Long) event.getMDC("auditStarted"));
        audit.setAuditStopped((Long) event.getMDC("auditStopped"));
        audit.setAuditDuration((Long) event.getMDC("auditDuration"));
        // Anything but the text true, case ignored, gives false, and so does a missing value.
        audit.setAuditSuccess(Boolean.parseBoolean(text(event, "auditSuccess")));
        audit.setAuditParams(text(event, "auditParams"));
        dao.save(audit);
    }

    private static String text(LoggingEvent event, String key) {
        // Each doubled single quote becomes one, so O''Brien is stored as O'Brien; a missing key
        // stays null.
        return StringUtils.replace((String) event.getMDC(key), "''", "'");
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
    }
}
