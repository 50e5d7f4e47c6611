/*
 * Spring service bean named auditService that passes each audit query and delete straight to the
 * injected AuditDao and returns the DAO's result unchanged, each inside a transaction opened by
 * @Transactional. It also serves as an AuditExecutor: log builds an Audit from a wrapper and logs
 * it, without any transaction annotation.
 */
package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditExecutor;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.dao.AuditDao;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Date;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("auditService")
public class AuditServiceImpl extends EditableServiceImpl<Audit, Long, AuditDao> implements AuditService, AuditExecutor {

	/**
	 * Setter injection fills the dao field inherited from EditableServiceImpl, which every method
	 * below reads, so it must run before any of them.
	 */
	@Autowired
	public void setDao(AuditDao dao) {
		this.dao = dao;
	}
	
	@Transactional
	public AuditFetchResult getAudits(String orderBy,boolean bAsc,int iOffset,int iLimit,FilterConfig filterConfig){
		return dao.getAudits(orderBy, bAsc, iOffset, iLimit, filterConfig);
	}

	@Transactional
	public Audit getAudit(Long lAuditId) {
		return dao.getAudit(lAuditId);
	}

	@Transactional
	public HashMap<String, Long> getAvgDurations() {
		return dao.getAvgDurations();
	}

	@Transactional
	public int deleteAudits(Date endDate) {
		return dao.deleteAudits(endDate);
	}
	
	@Transactional
	public int deleteAudits(Date startDate, Date endDate) {
		return dao.deleteAudits(startDate, endDate);
	}
	
	@Transactional
	public int deleteAudits(String userId) {
		return dao.deleteAudits(userId);
	}
	
	/**
	 * Audit.create turns the wrapper into an Audit record, whose own log method does the logging.
	 */
	public void log(AuditWrapper wrapper) {
		Audit.create(wrapper).log();
	}

}
