/*
 * Servlet that answers GET and POST with a JSON array holding one {auditTypeId, auditTypeName}
 * object per entry of AuditTypes.getIdNamePairs. The array is written in the finally block, so an
 * error while building it still sends the entries added so far.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAuditTypes extends HttpServlet {

	public static Logger log = Logger.getLogger(GetAuditTypes.class);

	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* GetAuditTypes Servlet ****************************");

		PrintWriter printWriter = null;
		JSONArray jsonAuditTypes = null;

		try {
			jsonAuditTypes = new JSONArray();
			
			HashMap<String, String> auditTypes = AuditTypes.getIdNamePairs();
			
			// Order follows HashMap iteration, so clients cannot rely on any particular order of
			// types.
			for (String key : auditTypes.keySet()) {
				JSONObject jsonAuditType = new JSONObject();
				jsonAuditType.put("auditTypeId", key);
				jsonAuditType.put("auditTypeName", auditTypes.get(key));
				 
				jsonAuditTypes.put(jsonAuditType);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(jsonAuditTypes);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
