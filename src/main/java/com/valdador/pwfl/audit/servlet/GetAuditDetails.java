/*
 * Servlet that returns one audit record as JSON, for GET and POST alike. It loads the audit by the
 * auditId request parameter through the service from AuditServiceFactory and builds a mainInfo
 * object of general fields. It then builds a detailsInfo array of parameters: known audit types
 * are decomposed by AuditDetails and labelled through MessageHelper, while other types are split
 * by hand and labelled through the server translators. The reply has the form {success,
 * auditDetails} and is written in the finally block even after an error.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class GetAuditDetails extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(GetAuditDetails.class);

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* GetAuditDetails Servlet ****************************");
		
		JSONObject jsonAuditDetails = new JSONObject();

		boolean success = false;
		PrintWriter printWriter = null;
		
		try {
			Audit audit = getAudit(request);
			
			JSONObject jsonMainInfo = createMainInfo(audit);
			jsonAuditDetails.put("mainInfo", jsonMainInfo);
			
			if (isDefinedAudit(audit)) {
				jsonAuditDetails.put("detailsInfo", getDefinedAudit(audit));
			} else {
				jsonAuditDetails.put("detailsInfo", getNotDefinedAudit(audit));
			}
			
			success = true;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			// Returning here does not skip the finally block: the reply is still written, with
			// success false and whatever mainInfo or detailsInfo had been put before the failure.
			return;
		} finally {
			try {
				JSONObject jsonAnswer = new JSONObject();
				jsonAnswer.put("success", success);
				jsonAnswer.put("auditDetails", jsonAuditDetails);
				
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
	
	/**
	 * A missing or non-numeric auditId makes Long.valueOf throw NumberFormatException, which
	 * doPost catches, so the client gets success false.
	 */
	private Audit getAudit(HttpServletRequest request) { 
		long auditId = Long.valueOf(request.getParameter("auditId"));
		return AuditServiceFactory.getAuditService().getAudit(auditId);
	}
	
	/**
	 * Dates are formatted in the server's default time zone, with auditStarted and auditStopped
	 * taken as millisecond timestamps for new Date; the audit type is shown through its optional
	 * message for the current request locale.
	 */
	private JSONObject createMainInfo(Audit audit) throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Locale locale = LocaleContextHolder.getLocale();
		
		JSONObject jsonMainInfo = new JSONObject();
		jsonMainInfo.put("userName", AuditTools.getUserRealName(audit.getUserId()));
		jsonMainInfo.put("auditType", MessageHelper.getOptionalMessage(audit.getAuditType(), locale));
		jsonMainInfo.put("ipAddress", audit.getIpAddress());
		jsonMainInfo.put("threadId", audit.getThreadId());
		jsonMainInfo.put("auditStarted", dateFormat.format(new Date(audit.getAuditStarted())));
		jsonMainInfo.put("auditStopped", dateFormat.format(new Date(audit.getAuditStopped())));
		jsonMainInfo.put("auditDuration", AuditTools.getDurationValue(audit.getAuditDuration()));
		jsonMainInfo.put("auditSuccess", audit.isAuditSuccess());
		return jsonMainInfo;
	}
	
	/**
	 * Any exception thrown by AuditTypes.valueOf, for example for a type name it does not know,
	 * makes the audit count as not defined, so its params are parsed by getNotDefinedAudit
	 * instead.
	 */
	private boolean isDefinedAudit(Audit audit) {
		try {
			AuditTypes.valueOf(audit.getAuditType());
		} catch(Exception ex) {
			return false;
		}
		return true;
	}
	
	private JSONArray getDefinedAudit(Audit audit) throws JSONException {
		Locale locale = LocaleContextHolder.getLocale();
		
		JSONArray jsonDetailsInfo = new JSONArray();
		AuditDetails auditDetails = new AuditDetails(AuditTypes.valueOf(audit.getAuditType()));
		List<AuditParam> auditParams = auditDetails.decompose(audit.getAuditParams());
		for (AuditParam auditParam : auditParams) {
			String paramTranslation = MessageHelper.getOptionalMessage(auditParam.getParamName(), locale);
			// A parameter whose looked-up message equals its own name has no translation and is
			// left out, so only labelled parameters appear in the details.
			if (paramTranslation.equals(auditParam.getParamName())) {
				continue;
			}
			
			JSONObject jsonAuditParam = new JSONObject();
			jsonAuditParam.put("paramName", paramTranslation);
			jsonAuditParam.put("paramValue", auditParam.getParamValue());
			jsonDetailsInfo.put(jsonAuditParam);
		}
		return jsonDetailsInfo;
	}
	
	private JSONArray getNotDefinedAudit(Audit audit) throws JSONException {
		JSONArray jsonDetailsInfo = new JSONArray();
		
		// The server-scope translators are fetched once here and reused for every parameter in the
		// loop below.
		List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
		// Undefined audits store params as key=value pairs joined by @AUDIT_PARAM@. A pair with no
		// "=" or an empty value is shown with an empty value; for "a=b=c" only "b" is
		// kept as the value.
		String[] splittedParams = audit.getAuditParams().split("@AUDIT_PARAM@");
		for (String param : splittedParams) {
			String[] splittedParam = param.split("=");
			String key = splittedParam[0];
			String value = splittedParam.length > 1 ? splittedParam[1] : "";
			
			JSONObject jsonAuditParam = new JSONObject();
			jsonAuditParam.put("paramName", getParamTranslation(key, translators));
			jsonAuditParam.put("paramValue", value);
			jsonDetailsInfo.put(jsonAuditParam);
		}
		return jsonDetailsInfo;
	}
	
	/**
	 * Looks up "AUDIT_PARAM_" plus the upper-cased name, so "userId" becomes "AUDIT_PARAM_USERID";
	 * if the lookup returns that key unchanged, no translation exists and the raw name is shown
	 * instead.
	 */
	private String getParamTranslation(final String paramName, final List<Translator> translators) {
		String prefixedParam = "AUDIT_PARAM_" + paramName.toUpperCase();
		String paramTranslation = TranslationSupport.getMessage(prefixedParam, translators);
		if (!paramTranslation.equals(prefixedParam)) {
			return paramTranslation;
		}
		return paramName;
	}
	
}
