/*
 * Saves a Jasper report definition submitted through a Struts form, then renders the report list.
 * It requires a session holding a username, a non-empty report name and a template path that
 * exists on disk. An empty reportId creates a new private report, rejecting a name already used by
 * one of the user's private reports; otherwise the stored report is edited, but only by its owner.
 * The report's variables are then deleted and rewritten from the form's semicolon-joined rows,
 * each with any matching list values. Every path except validation failures ends by delegating to
 * ShowReportsAction.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportListVariableValueTable;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ReportListVariableValueForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.Tools;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class JasperReportCreateAction extends Action {
	public static Logger log = Logger.getLogger(JasperReportCreateAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)

	{
		log.debug("******************************JasperReportCreateAction********************");		
    	try{

    		I18N oMessage = new I18N(request);

    		long lReportId = 0;
		
    		HttpSession session = null;

    		String userName = null;

    		// getSession(false) never creates a session, so a missing session or a missing
    		// username attribute both send the user to the welcome forward.
    		if ((session  = request.getSession(false)) == null ||  
    				(userName = (String) session.getAttribute("username")) == null)
    		{
    			return mapping.findForward("welcome");
    		}

    		DynaActionForm reportDefinitionForm = (DynaActionForm) form;

    		String reportId = (String) reportDefinitionForm.get("reportId");

    		String reportName = (String) reportDefinitionForm.get("reportName");
    		// Only null or exactly empty names are rejected here. A name made of spaces passes,
    		// while the path check below uses isBlank and also rejects whitespace.
    		if(reportName == null || reportName.equals("")){
    			request.setAttribute("errorMessage", oMessage.getString("Prosze_wprowadzic_nazwe_raportu"));
    			return mapping.findForward("showError");
    		}

    		String reportDescr = (String) reportDefinitionForm.get("reportDescr");

    		String reportDefinitionPath = (String) reportDefinitionForm.get("reportDefinitionPath");
    		if(StringUtils.isBlank(reportDefinitionPath)){
    			request.setAttribute("errorMessage", oMessage.getString("Prosze_podac_sciezke_szablonu"));
    			return mapping.findForward("showError");
    		}

    		File reportTemplateFile = new File(reportDefinitionPath);
    		// The path is resolved on the server's file system, and only its existence is checked.
    		if(!reportTemplateFile.exists()){
    			request.setAttribute("errorMessage", oMessage.getString("Plik_szablonu_raportu_nie_istnieje_w_podanej_lokalizacji"));
    			return mapping.findForward("showError");
    		}


    		ReportVariableForm[] reportVariables = (ReportVariableForm[]) 
    				reportDefinitionForm.get("variable");

    		ReportListVariableValueForm[] reportListVariablesValues = (ReportListVariableValueForm[]) 
    				reportDefinitionForm.get("listVariableValue");
    		
    		DBManagement dbm = new DBManagement();

    		//mozemy albo edytowac istniejacy raport, albo tworzyc nowy 
  
    		ReportsTable report = null;

	    	// An empty reportId marks a new report. The same test is repeated below to choose
	    	// between insert and update.
	    	if (Tools.isNullOrEmpty(reportId) ){
	    		//tworzymy nowy raport
	    		//najpierw sprawdzamy czy taki istnieje
	    		ArrayList alReports = dbm.GetAllReportsForUserWithType(userName, "private");
					
	    		for (Object obj : alReports) {
					
	    			ReportsTable table = (ReportsTable) obj;
					
	    			// Names are compared case-insensitively, so a new "Sales" is rejected when a
	    			// private "sales" already exists.
	    			if(table.getReportName().compareToIgnoreCase(reportName) == 0){
	    				request.setAttribute("errorMessage", oMessage.getString("Raport_o_podanej_nazwie_juz_istnieje"));
	    				return mapping.findForward("showError");
	    			}
				
	    		}

	    		//tworzymy tablice reportsTable
	    		report = 
	    				new ReportsTable(null, reportName, reportDescr, 
	    						ReportsTable.REPORT_ACCESS_PRIVATE, userName, "false", "false");
	    		

	    	}else{
	    		
	    		
	    		// edytujemy istniejacy raport

	    		report = dbm.getReport(reportId);
	    		// Only the user stored on the report may edit it; anyone else gets an error before
	    		// any field changes.
	    		if(!userName.equals(report.getUserName())){
	    			request.setAttribute("errorMessage", oMessage.getString("Brak_uprawnien"));
	    			return mapping.findForward("showError");
	    		}

	    		report.setReportName(reportName);

	    		report.setReportDescr(reportDescr);


	    	}
	    	
	    	
	    	report.setReportDefinitionPath(reportDefinitionPath);
	    	report.setReportType(ReportsTable.REPORT_TYPE_JASPER);
    		
    		if(Tools.isNullOrEmpty(reportId)){
    			
    			// The generated id is turned back into a string because the variable rows below
    			// take reportId as a string.
    			lReportId = dbm.addReport(report);
    			reportId = String.valueOf(lReportId);
    		}
    		else{
    		
    			dbm.changeReport(report);
        		
        		// The old variables are removed so that the form's current set replaces them
        		// instead of adding to them.
        		dbm.deleteReportVariables(reportId);
    		}
    		
    		// Each form row carries ids, view names and types as parallel semicolon-joined lists.
    		for (int i=0; i<reportVariables.length; i++) 
    		{

    			String sParameterId = reportVariables[i].getName();
    			String sParameterName = reportVariables[i].getViewname();
    			String sParameterType = reportVariables[i].getValue();
    			
			    //w formularzu z lisą zmiennych mamy bialy wiersz. ale z wartościami null w kolumnach, więc go pomijamy.
			    if(sParameterId == null || sParameterName == null || sParameterType == null){
				    // A row with any null column is treated as the blank row and ends the whole
				    // loop, so later rows are not processed.
				    break;
			    }
			    
			    // Splitting with limit 0 drops trailing empty entries, so "a;b;" gives two ids,
			    // while "a;;b" keeps an empty middle entry that the loop skips.
			    String[] asParameterId = sParameterId.split(";",0);
			    String[] asParameterName = sParameterName.split(";",0);
			    String[] asParameterType = sParameterType.split(";",0);
				
			    for(int j=0; j< asParameterId.length; j++){
			    	
		    		//jakiś nieproawidłowy wpis, pomijamy go i przolaczamy do następnego
		    		if(asParameterId[j].isEmpty())
		    			continue;
			    	
		    		String sOneParameterId = asParameterId[j];
		    		String sOneParameterName = "";
		    		String sOneParameterType = "";
		    		
		    		// Shorter name or type lists are padded per index. With ids "from;to", names
		    		// "From" and types "date", "to" is saved with name "to" and type "string".
		    		if(asParameterName.length > j){
		    			sOneParameterName = asParameterName[j];
		    		}else{
		    			sOneParameterName = asParameterId[j];
		    		}

		    		if(asParameterType.length > j){
		    			sOneParameterType = asParameterType[j];
		    		}else{
		    			sOneParameterType = "string";
		    		}
				    
			    	//dodajemy stworzona zmienna do bazy
			    	ReportVariableTable reportVariableTable = 
			    			new ReportVariableTable(reportId, sOneParameterId, sOneParameterName, sOneParameterType,
			    					"","","","","","","","");
			    	
			    	long reportVariableId = dbm.addReportVariable(reportVariableTable);
			    	
			    	// A result of -1 from addReportVariable skips the list values for that
			    	// variable.
			    	if(reportVariableId != -1){
			    		
			    		// Every list-value row is rescanned for each variable. This inner handler
			    		// logs a failure and lets the next variable continue.
			    		try{
				    		//sprawdzamy czy do tej zmiennej podana jest lista mowrtosci
			    		
							for (int listIndex=0; listIndex<reportListVariablesValues.length; listIndex++) 
							{
					
								String sListParameterId = reportListVariablesValues[listIndex].getParameterId();
								String sListParameterValueId = reportListVariablesValues[listIndex].getListValueId();
								String sListParameterValueDisplay = reportListVariablesValues[listIndex].getListValueDisplay();
								
								//w formularzu z lisą wartosci parametrów mamy bialy wiersz. ale z wartościami null w kolumnach, więc go pomijamy.
								if(sListParameterId == null || sListParameterValueId == null ||
										sListParameterValueDisplay == null)
								{
									// As with the variable rows, the first row with a null column
									// stops the scan of list values.
									break;
								}
								else{
									
									String[] asListParameterId = sListParameterId.split(";",0);
									String[] asListParameterValueId = sListParameterValueId.split(";",0);
									String[] asListParameterValueDisplay = sListParameterValueDisplay.split(";",0);
									
									for(int b=0; b<asListParameterId.length; b++)
									{
										String sOneListParameterId = asListParameterId[b];
										String sOneListParameterValueId = asListParameterValueId[b];
										String sOneListParameterValueDisplay = "";
										
										// A missing display text falls back to the value id, e.g.
										// value id "PL" with no display is stored as "PL"/"PL".
										if(asListParameterValueDisplay.length > b){
											sOneListParameterValueDisplay = asListParameterValueDisplay[b];
							    		}else{
							    			sOneListParameterValueDisplay = sOneListParameterValueId;
							    		}
										
										// List entries are attached only to the variable whose id
										// matches case-insensitively, using the database id just
										// returned for it.
										if(sOneListParameterId != null && // ma zmienna na liscie
												sOneListParameterId.equalsIgnoreCase(sOneParameterId)) //a jej id rowna sie naszej zmiennej
										{
											
											ReportListVariableValueTable reportListVariableValueTable = 
													new ReportListVariableValueTable(reportVariableId, sOneListParameterValueId, 
															sOneListParameterValueDisplay);

											dbm.addReportListVariableValue(reportListVariableValueTable);
										}
									}
									
								}
							
							}
							
			    		}catch(Exception e){
			    			log.error("Exception:" + e.getLocalizedMessage(), e);
			    		}
			    		
			    	}
			    
			    }
    			
    		}

    		// Success is flagged only when the whole save finished without throwing.
    		request.setAttribute("auditSuccess", true);		

    	}catch(Exception e){
    		// Any failure is logged and then falls through to the report list, without
    		// auditSuccess.
    		log.error("Exception:" + e.getLocalizedMessage(), e);
    	}

    	ShowReportsAction showReportsAction = new ShowReportsAction();
    	// The same mapping, form, request and response are passed on, so ShowReportsAction picks
    	// the forward that is shown.
    	return showReportsAction.execute(mapping, form, request, response);
	
    
    }

}
