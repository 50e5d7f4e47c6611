/*
 * Servlet filter that times each request as it goes down the chain and writes an audit record for
 * it. doFilter maps the servlet path or request URI to an AuditUrls entry and wraps non-XHR
 * requests. It then asks AuditCreator for an audit. When one is returned, processUrlAudit captures
 * the request parameters, times the chain and reads outcome attributes set by downstream code.
 * Otherwise processManualAudit times the chain and logs whatever AuditWrapper downstream code left
 * in the "audit" request attribute. The static patterns are compiled in init, which must run
 * before any doFilter call.
 */
package com.valdador.pwfl.audit.filter;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.request.AuditCreator;
import com.valdador.pwfl.audit.request.AuditRequestWrapper;
import com.valdador.pwfl.audit.request.RequestParamsAnalyzer;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuditFilter implements Filter {

	public static Logger log = Logger.getLogger(AuditFilter.class);
	private static Pattern actionPattern;
	private static Pattern restPattern;
	private static Pattern customServletPattern;
	/**
	 * Fallback name passed to AuditUrls.getByUrl when none of the three patterns match.
	 */
	private final String DEFAULT_URL = "NONE";

	/**
	 * Exact, case-sensitive value of the X-Requested-With header that marks a request as XHR.
	 */
	private final String XHR_HEADER = "XMLHttpRequest";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Examples: servlet path "/processes.do" yields "processes"; a URI containing "api/"
		// yields everything after its first "api/"; "/report.customServlet" yields "report".
		actionPattern = Pattern.compile("^/(.*)(.do)$");
		restPattern = Pattern.compile("api/(.+?)\\z");
		customServletPattern = Pattern.compile("/(.+?)(.customServlet)$");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		AuditUrls auditUrl = AuditUrls.getByUrl(getAuditUrlName(request.getServletPath(), request.getRequestURI()));
		// XHR requests pass on unwrapped; all others go down the chain inside AuditRequestWrapper,
		// and this same object is later read for the auditSuccess, auditExtraParam,
		// activitiesSearch and audit attributes.
		HttpServletRequest auditRequest = getRequestForAnalyze(request);

		AuditCreator auditCreator = new AuditCreator();
		// A null result means no URL-based audit applies, so the manual path handles the request
		// instead.
		Audit urlAudit = auditCreator.createAudit(auditRequest, auditUrl);
		if (urlAudit != null) {
			processUrlAudit(servletResponse, chain, auditRequest, urlAudit);
		} else {
			processManualAudit(auditRequest, servletResponse, chain);
		}
	}

	private void processUrlAudit(ServletResponse servletResponse, FilterChain chain, HttpServletRequest auditRequest,
			Audit urlAudit) throws IOException, ServletException {
		// Lets the finally block stop the audit and mark it failed only when something threw
		// before the success branch stopped it.
		boolean auditStopped = false;
		// Parameters are read before the request is handed down the chain.
		urlAudit.setAuditParams(getAuditParamsString(auditRequest));

		urlAudit.start();
		try {
			chain.doFilter(auditRequest, servletResponse);
			
			urlAudit.stop();
			auditStopped = true;
			// Success comes only from the auditSuccess attribute set downstream; without it the
			// audit records failure.
			urlAudit.setAuditSuccess(buildAuditSuccess(auditRequest));
			addExtraParam(urlAudit, buildAuditExtraParam(auditRequest));
			verifyAuditType(urlAudit, auditRequest);
		} finally {
			// Reached with auditStopped false when chain.doFilter or stop threw; that exception
			// still propagates after the logging below.
			if (!auditStopped) {
				urlAudit.stop();
				urlAudit.setAuditSuccess(false);
			}
			
			// Logging errors are caught so they never replace the response or the chain's own
			// exception.
			try {
				if (shouldLogAudit(urlAudit, (HttpServletResponse) servletResponse)) {
					urlAudit.log();
				}
			} catch (Exception exception) {
				log.error(exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void destroy() {

	}

	@SuppressWarnings("unused")
	private String getAuditUrlName(String servletPath, String requestUri) {

		// Checked in a fixed order: .do servlet paths, then REST URIs, then custom-servlet paths,
		// and the first match wins. For example, URI "/app/api/tasks/12" gives "tasks/12", which
		// formatRestAuditUrl trims to "tasks".
		Matcher actionMatcher = actionPattern.matcher(servletPath);
		if (actionMatcher.matches()) {
			return actionMatcher.group(1);
		}

		Matcher restMatcher = restPattern.matcher(requestUri);
		if (restMatcher.find()) {
			return formatRestAuditUrl(restMatcher.group(1));
		}

		Matcher customServletMatcher = customServletPattern.matcher(servletPath);
		if (customServletMatcher.find()) {
			return customServletMatcher.group(1);
		}

		return DEFAULT_URL;

	}

	/**
	 * Strips a trailing numeric segment and any plugin-id segment, e.g.
	 * "com.valdador.plugin-x/items/5" becomes "items".
	 */
	private String formatRestAuditUrl(String auditUrl) {

		String formattedAuditUrl;

		// Because (\d)* also allows zero digits, a lone trailing slash is removed as well, so
		// "items/" becomes "items".
		formattedAuditUrl = auditUrl.replaceAll("/(\\d)*\\z", "");
		formattedAuditUrl = formattedAuditUrl.replaceAll("com.valdador.plugin-(.+?)/", "");
		formattedAuditUrl = formattedAuditUrl.replaceAll("/com.suncode.plugin-(.+?)\\z", "");

		return formattedAuditUrl;
	}

	private HttpServletRequest getRequestForAnalyze(HttpServletRequest req) {
		if (isXHR(req)) {
			return req;
		} else {
			return new AuditRequestWrapper(req);
		}
	}

	private boolean isXHR(HttpServletRequest request) {
		String header = request.getHeader("X-Requested-With");
		return header != null && XHR_HEADER.compareTo(header) == 0;
	}

	private String getAuditParamsString(HttpServletRequest request) {
		String auditParamsString = "";

		try {
			RequestParamsAnalyzer analyzer = new RequestParamsAnalyzer();
			// Multipart bodies go through the multipart reader and all others through the plain
			// parameter reader. On any exception the value reached so far is returned: "" if
			// reading failed, or the unformatted string if only format failed.
			if (ServletFileUpload.isMultipartContent(request)) {
				auditParamsString = analyzer.getMultipartEnctypeParamsString(request);
			} else {
				auditParamsString = analyzer.getApplicationEnctypeParamsString(request);
			}
			auditParamsString = analyzer.format(auditParamsString);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return auditParamsString;
	}

	private boolean buildAuditSuccess(HttpServletRequest auditRequest) {
		Object auditSuccessAttr = auditRequest.getAttribute("auditSuccess");
		// A missing attribute counts as failure; when present it must hold a Boolean.
		return (auditSuccessAttr != null) ? (Boolean) auditSuccessAttr : false;
	}

	private String buildAuditExtraParam(HttpServletRequest auditRequest) {
		Object auditExtraParam = auditRequest.getAttribute("auditExtraParam");
		return (auditExtraParam != null) ? (String) auditExtraParam : "";
	}

	private void addExtraParam(Audit audit, String extraParam) {
		// Blank params are replaced outright; otherwise the extra value is appended after the
		// separator, e.g. "a=1" and "x" give "a=1@AUDIT_PARAM@x".
		if (StringUtils.isBlank(audit.getAuditParams())) {
			audit.setAuditParams(extraParam);
		} else {
			audit.setAuditParams(audit.getAuditParams().concat("@AUDIT_PARAM@").concat(extraParam));
		}
	}

	private void verifyAuditType(Audit audit, HttpServletRequest request) {
		try {
			// valueOf throws for a type name not in AuditTypes; that is logged and the type stays
			// unchanged. Only a search-processes audit is changed, to search-activities, when the
			// activitiesSearch attribute is "true" in any letter case.
			switch (AuditTypes.valueOf(audit.getAuditType())) {
			case AUDIT_SEARCH_PROCESSES:
				String activitiesSearch = (String) request.getAttribute("activitiesSearch");
				if (activitiesSearch != null && activitiesSearch.equalsIgnoreCase("TRUE")) {
					audit.changeAuditType(AuditTypes.AUDIT_SEARCH_ACTIVITIES);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private boolean shouldLogAudit(Audit audit, HttpServletResponse response) {

		// An auto-logout audit is logged only when the response status is 401; every other type is
		// always logged.
		if (isAutoLogoutAudit(audit)) {
			return (response.getStatus() == 401);
		}
		return true;
	}

	private boolean isAutoLogoutAudit(Audit audit) {
		return AuditTypes.getByName(audit.getAuditType()).equals(AuditTypes.AUDIT_AUTO_LOG_OUT);
	}

	private void processManualAudit(HttpServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Epoch-millisecond times taken around the chain. Because they are read in finally, the
		// duration also covers a downstream failure.
		Long started = new Date().getTime();
		try {
			chain.doFilter(request, response);
		} finally {
			Long stopped = new Date().getTime();

			Object auditWrapperAttribute = request.getAttribute("audit");
			// Only downstream code that stored an AuditWrapper under "audit" produces a record;
			// otherwise nothing is logged.
			if (auditWrapperAttribute != null && auditWrapperAttribute instanceof AuditWrapper) {
				Audit audit = Audit.create((AuditWrapper) auditWrapperAttribute);
				audit.setAuditStarted(started);
				audit.setAuditStopped(stopped);
				audit.setAuditDuration(stopped - started);
				// An empty remote address or username falls back to ManualAuditBuilder.UNKNOWN;
				// getSession() creates a session if the request had none.
				audit.setIpAddress((String) StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN));
				audit.setUserId((String) StringUtils.defaultIfEmpty((String)request.getSession().getAttribute("username"), ManualAuditBuilder.UNKNOWN));
				audit.setThreadId(Thread.currentThread().getName());

				try {
					// Failures are logged together with the audit type and are not rethrown.
					audit.log();
	    	    }  catch (Exception ex) {
	    	    	log.error("Problem with logging audit " + audit.getAuditType(), ex);
	    	    }
			}
		}

	}
}
