/*
 * Servlet that serves one page of audits as JSON for GET and POST alike. It reads paging, an
 * optional sort and filters from the request, asks the audit service for that page, and turns each
 * Audit into a flat object of strings, formatted dates and a success flag. The reply {audits,
 * total} is written in the finally block, so a failure still yields a reply, with an empty or
 * partly filled list.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAudits extends HttpServlet {

	public static Logger log = Logger.getLogger(GetAudits.class);

	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* GetAudits Servlet ****************************");

		PrintWriter printWriter = null;
		JSONObject jsonAnswer = null;
		JSONArray jsonAudits = null;
		JSONArray jsonSort = null;
		long lCount = new Long(0L);
		SimpleDateFormat sdf = null;
		// Defaults used when no sort parameter is given: newest audits first.
		String orderBy = "auditStarted";
		String sortDirection = "DESC";
		boolean bAsc = false;
		int iStart = 0;
		int iLimit = 0;

		try {
			jsonAudits = new JSONArray();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String sortInfo = request.getParameter("sort");
			
			String start = request.getParameter("start");
			String limit = request.getParameter("limit");			
			
			// start and limit are required; if either is missing or not a number, parseInt throws
			// and the reply carries no audits with total 0.
			iStart = Integer.parseInt(start);
			iLimit = Integer.parseInt(limit);

            // sort is a JSON array such as [{"property":"userId","direction":"ASC"}]; only its
            // first element is used, and its property is passed on as the order column.
            if (sortInfo != null) {
	            jsonSort = new JSONArray(sortInfo);
				JSONObject jsonSortInfo = (JSONObject) jsonSort.get(0);
				orderBy = jsonSortInfo.getString("property");
				sortDirection = jsonSortInfo.getString("direction");
            }
			
			// Any direction other than ASC, in any letter case, sorts descending.
			if (sortDirection.equalsIgnoreCase("ASC")) {
				bAsc = true;
			}
			
			// The filters are read from the request by AuditTools.buildFilterConfig and passed
			// unchanged to the service together with the sort and paging values.
			FilterConfig filterConfig = AuditTools.buildFilterConfig(request);
			
			AuditService auditService = AuditServiceFactory.getAuditService();
			AuditFetchResult auditFetchResult = auditService.getAudits(orderBy, bAsc, iStart, iLimit, filterConfig);
			
			// total is the count of all audits matching the filter regardless of offset and limit,
			// so the client can page through them; it is set before the loop, so a failure while
			// converting rows still reports it.
			lCount = auditFetchResult.getCount();
			for (Audit audit : auditFetchResult.getAudits()) {
				JSONObject jsonAudit = new JSONObject();
				// String.valueOf turns these fields into text, so a null object value appears as
				// the string "null".
				jsonAudit.put("auditId", String.valueOf(audit.getId()));
				jsonAudit.put("userId", String.valueOf(audit.getUserId()));
				jsonAudit.put("ipAddress", String.valueOf(audit.getIpAddress()));
				jsonAudit.put("threadId", String.valueOf(audit.getThreadId()));
				jsonAudit.put("auditType", AuditTypes.getTranslatedAuditType(audit.getAuditType()));
				jsonAudit.put("auditStarted", sdf.format(new Date(audit.getAuditStarted())));
				jsonAudit.put("auditStopped", sdf.format(new Date(audit.getAuditStopped())));
				jsonAudit.put("auditDuration", AuditTools.getDurationValue(audit.getAuditDuration()));
				jsonAudit.put("auditSuccess", audit.isAuditSuccess());
				 
				jsonAudits.put(jsonAudit);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				jsonAnswer = new JSONObject();
				jsonAnswer.put("audits", jsonAudits);
				jsonAnswer.put("total", lCount);

				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(jsonAnswer);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
}
