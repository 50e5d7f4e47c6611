/*
 * Saves a new private report for the logged-in user, based either on an existing view picked by id
 * or on a new view built from the user's SQL query, and then stores the report's column settings.
 * The steps run in order: check the session, let a non-empty SQL query override the view id,
 * require a name, and reject a name already used by one of the user's private reports (ignoring
 * case). The report is then inserted, its variables are added, and the request is handed to
 * ShowReportsAction. SQL errors become translated messages; any other failure shows one general
 * error.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view.ViewFactory;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveReportAction extends Action {
	public static Logger log = Logger.getLogger(SaveReportAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)

	{
		log.debug("******************************SaveAdvanceSearchFormAction********************");		

		I18N oMessage = new I18N(request);

		try{

			HttpSession session = request.getSession(false);

			// Without a session or username the request is sent to the disconnect forward.
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}


			String sUserName = (String) session.getAttribute("username");


			DynaActionForm reportDefinitionForm = (DynaActionForm) form;

			ReportVariableForm[] reportVariable = (ReportVariableForm[]) 
					reportDefinitionForm.get("variable");

			String sViewId = (String) reportDefinitionForm.get("viewId");

			// zapytanie SQL ma pierwszenstwo przed wybranym widokiem
			String sqlQuery = (String) reportDefinitionForm.get("sqlQuery");
			// Blanking the view id makes the parse below fail, which sends control into the SQL
			// branch.
			if (sqlQuery != null && !sqlQuery.equals("")) {
				sViewId = "";
			}

			String reportName = (String) reportDefinitionForm.get("reportName");

			//** Walidacja */
			if(reportName == null || reportName.equals("")){
				request.setAttribute("errorMessage", oMessage.getString("Prosze_wprowadzic_nazwe_raportu"));
				return mapping.findForward("showError");
			}

			String reportDescr = (String) reportDefinitionForm.get("reportDescr");

			String showFormOnResult = (String) reportDefinitionForm.get("showFormOnResult");

			String canFilterResult = (String) reportDefinitionForm.get("canFilterResult");

			DBManagement dbm = new DBManagement();

			//** Sprawdzenie czy taki raport juz istnieje */
			ArrayList alReports = dbm.GetAllReportsForUserWithType(sUserName, "private");

			for (Object obj : alReports) {

				ReportsTable table = (ReportsTable) obj;

				// The comparison ignores case and covers only the user's private reports.
				if(table.getReportName().compareToIgnoreCase(reportName) == 0){
					request.setAttribute("errorMessage", oMessage.getString("Raport_o_podanej_nazwie_juz_istnieje"));
					return mapping.findForward("showError");
				}

			}
			long lId;
			try {
				/**
				 * Raport wybrany z istniejącego widoku
				 */
				long viewId = Long.parseLong(sViewId);
				ReportsTable report = new ReportsTable(viewId, reportName, reportDescr, 
						"private", sUserName, showFormOnResult, canFilterResult);

				lId = dbm.addReport(report);
			} catch (Exception e) {
				/**
				 * Tworzenie nowego widoku na podstawie zapytania SQL
				 */
				log.debug("Saving SQL view based on query: " + sqlQuery, e);
				try {
					// The view is made from the user name and the query and saved under the report
					// name; its returned id links the new report to it.
					View view = (new ViewFactory()).make(sUserName, sqlQuery);
					long viewId = view.save(reportName);
					ReportsTable report = new ReportsTable(viewId, reportName, reportDescr, 
							"private", sUserName, showFormOnResult, 
							canFilterResult);
					lId = dbm.addReport(report);
					// populate receives the form's variable array after the report row exists and
					// before the variables are stored below.
					view.populate(reportVariable);
				} catch (SQLException ex) {
					// The exception message is read as semicolon-separated message keys, and each
					// key is translated: "k1;k2" becomes text(k1) + "  /  " + text(k2).
					String[] msgs = ex.getMessage().split(";");
					String message = "";
					if (msgs != null) {
						message += oMessage.getString(msgs[0]);
						for(int i = 1; i < msgs.length; i++) {
							message += "  /  ";
							message += oMessage.getString(msgs[i]);
						}
					}
					request.setAttribute("errorMessage", message);
					return mapping.findForward("showError");
				}
			}

			// Rows with a null or empty name are only logged; the others are stored with all their
			// column settings, linked through the report id as a string.
			for (int i=0; i<reportVariable.length; i++) {

				if(reportVariable[i].getName() != null &&
						reportVariable[i].getName().compareToIgnoreCase("") != 0){

					ReportVariableTable reportVariableTable = 
							new ReportVariableTable(lId+"", reportVariable[i].getName(), 
									reportVariable[i].getViewname(), 
									reportVariable[i].getSortType(), reportVariable[i].getPosition(), 
									reportVariable[i].getActive(), reportVariable[i].getGrouped(), 
									reportVariable[i].getSum(), reportVariable[i].getAvg(), 
									reportVariable[i].getMin(), reportVariable[i].getMax(), 
									reportVariable[i].getCount());

					dbm.addReportVariable(reportVariableTable);

					log.debug("Added to DB:" + reportVariable[i].getName()+" , "+reportVariable[i].getViewname()+" , "+reportVariable[i].getSortType() +" , "+reportVariable[i].getPosition()+" , "+reportVariable[i].getActive()+" , "+reportVariable[i].getGrouped() +" , "+reportVariable[i].getSum()+" , "+reportVariable[i].getAvg()+" , "+reportVariable[i].getMin() +" , "+reportVariable[i].getMax()+" , "+reportVariable[i].getCount());

				}else{
					log.debug("Added to DB:" + reportVariable[i].getName()+" , "+reportVariable[i].getViewname()+" , "+reportVariable[i].getSortType() +" , "+reportVariable[i].getPosition()+" , "+reportVariable[i].getActive()+" , "+reportVariable[i].getGrouped() +" , "+reportVariable[i].getSum()+" , "+reportVariable[i].getAvg()+" , "+reportVariable[i].getMin() +" , "+reportVariable[i].getMax()+" , "+reportVariable[i].getCount());
				}

			}


			// This is reached only when the report and all its variables were saved without an
			// exception.
			request.setAttribute("auditSuccess", true);		

			ShowReportsAction showReportsAction = new ShowReportsAction();
			return showReportsAction.execute(mapping, form, request, response);
		}catch(Exception e){
			// Any other exception, including a bad cast of a form field, is logged without a stack
			// trace and reported only through a general message key.
			log.error("Exception:" + e.getLocalizedMessage());
			request.setAttribute("errorMessage", oMessage.getString("Raport_zawiera_bledy"));
			return mapping.findForward("showError");
		}
	}
}
