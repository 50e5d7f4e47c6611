/*
 * Measures and records one audited action: the caller sets who did what, brackets the work with
 * start and stop, then calls log. log draws an id from a database sequence, puts the audit fields,
 * SQL-escaped, into the log4j MDC, and writes one summary line to three loggers: one for all
 * audits, one for the audit's category and one for its type. changeAuditType and the typed
 * constructor keep type and category in step, while create copies every field except id from an
 * AuditWrapper.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.form.AuditHandler;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Audit implements AuditHandler {
	private static final Logger log = LoggerFactory.getLogger(Audit.class);
	private long id;
	private String userId;
	private String ipAddress;
	private String threadId;
	private String auditType;
	private long auditStarted;
	private long auditStopped;
	private long auditDuration;
	private boolean auditSuccess;
	private String auditParams;
	private String auditCategory;
	
	private org.apache.log4j.Logger allAuditLog;
	private org.apache.log4j.Logger categoryAuditLog;
	private org.apache.log4j.Logger actionAuditLog;
	
	/**
	 * Starts with empty strings and zero times but leaves auditCategory and auditParams null, so
	 * the category must be set before log is called.
	 */
	public Audit(){
		this.userId = "";
		this.ipAddress = "";
		this.threadId = "";
		this.auditType = "";
		this.auditStarted = 0;
		this.auditStopped = 0;
		this.auditDuration = 0;
		this.auditSuccess = false;
	}

	/**
	 * ipAddress and threadId stay null here, and log substitutes empty strings for them.
	 */
	public Audit(String userId, AuditTypes auditType) {
		this.userId = userId;
		this.auditType = auditType.toString();
		this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
	}
	public void changeAuditType(AuditTypes auditType) {
		this.auditType = auditType.toString();
		this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
	}
	public void start() {
		this.auditStarted = System.currentTimeMillis();
	}

	/**
	 * Must follow start: a start at 1000 and a stop at 1250 give a duration of 250 ms. Without
	 * start, the started time stays 0, so the duration equals the stop timestamp.
	 */
	public void stop() {
		this.auditStopped = System.currentTimeMillis();
		this.auditDuration = this.auditStopped - this.auditStarted;
	}

	public void log() {
		// Each call takes a new value from the pm_audits_id_seq sequence and leaves the id field
		// unchanged.
		long auditId = getAuditId();
		MDC.put("auditId", auditId);
		// Values are SQL-escaped, and a null ipAddress, threadId or auditParams becomes an empty
		// string first.
		MDC.put("userId", StringEscapeUtils.escapeSql(userId));
		MDC.put("ipAddress", StringEscapeUtils.escapeSql(StringUtils.defaultString(ipAddress)));
		MDC.put("threadId", StringEscapeUtils.escapeSql(StringUtils.defaultString(threadId)));
		MDC.put("auditType", StringEscapeUtils.escapeSql(auditType));
		MDC.put("auditStarted", auditStarted);
		MDC.put("auditStopped", auditStopped);
		MDC.put("auditDuration", auditDuration);
		MDC.put("auditSuccess", StringEscapeUtils.escapeSql(NativeSqlUtils.getBooleanValue(auditSuccess)));
		MDC.put("auditParams", StringEscapeUtils.escapeSql(StringUtils.defaultString(auditParams)));
		log.debug("auditId: {}", auditId);
		log.debug("userId: {}", userId);
		log.debug("auditType: {}", auditType);
		log.debug("auditStarted: {}", auditStarted);
		log.debug("auditStopped: {}", auditStopped);
		log.debug("auditDuration: {}", auditDuration);
		log.debug("auditSuccess: {}", NativeSqlUtils.getBooleanValue(auditSuccess));
		log.debug("auditParams: {}", auditParams);
		
		// Logger names are the AUDIT. prefix plus the AUDIT_ALL constant, the category or the
		// type; a null category or type makes concat throw NullPointerException.
		allAuditLog = org.apache.log4j.Logger.getLogger("AUDIT.".concat(AuditTypes.AUDIT_ALL.toString()));
		categoryAuditLog = org.apache.log4j.Logger.getLogger("AUDIT.".concat(auditCategory));
		actionAuditLog = org.apache.log4j.Logger.getLogger("AUDIT.".concat(auditType));
		// For a type T, a 15 ms duration and success, the line reads "T, Czas trwania: 15 ms,
		// Sukces: true".
		String logMsg = auditType.concat(", Czas trwania: ").concat(String.valueOf(auditDuration)).concat(" ms");
		logMsg = logMsg.concat(", Sukces: ").concat(String.valueOf(auditSuccess));
		allAuditLog.info(logMsg);
		categoryAuditLog.info(logMsg);
		actionAuditLog.info(logMsg);

		// The MDC is thread-local, so clearing it keeps these values from attaching to later log
		// events on the same thread.
		MDC.clear();
	}

	private long getAuditId() {
		return SequenceUtils.nextValue("pm_audits_id_seq");
	}

	/**
	 * Copies the duration as given instead of recomputing it from the copied times.
	 */
	public static Audit create(AuditWrapper wrapper) {
		Audit audit = new Audit();
		audit.setUserId(wrapper.getUserId());
		audit.setIpAddress(wrapper.getIpAddress());
		audit.setThreadId(wrapper.getThreadId());
		audit.setAuditType(wrapper.getAuditType());
		audit.setAuditStarted(wrapper.getAuditStarted());
		audit.setAuditStopped(wrapper.getAuditStopped());
		audit.setAuditDuration(wrapper.getAuditDuration());
		audit.setAuditSuccess(wrapper.isAuditSuccess());
		audit.setAuditParams(wrapper.getAuditParams());
		audit.setAuditCategory(wrapper.getAuditCategory());
		return audit;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public long getAuditStarted() {
		return auditStarted;
	}

	public void setAuditStarted(long auditStarted) {
		this.auditStarted = auditStarted;
	}

	public long getAuditStopped() {
		return auditStopped;
	}

	public void setAuditStopped(long auditStopped) {
		this.auditStopped = auditStopped;
	}

	public long getAuditDuration() {
		return auditDuration;
	}

	public void setAuditDuration(long auditDuration) {
		this.auditDuration = auditDuration;
	}

	public boolean isAuditSuccess() {
		return auditSuccess;
	}

	public void setAuditSuccess(boolean auditSuccess) {
		this.auditSuccess = auditSuccess;
	}

	public String getAuditParams() {
		return auditParams;
	}

	public void setAuditParams(String auditParams) {
		this.auditParams = auditParams;
	}

	public String getAuditCategory() {
		return auditCategory;
	}

	public void setAuditCategory(String auditCategory) {
		this.auditCategory = auditCategory;
	}


	
}
