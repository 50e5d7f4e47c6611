/*
 * Shows the stored history of one activity in a workflow process, for a logged-in user. The
 * activity and process ids come from request parameters, then from the session, then from the
 * public instance fields. If no user is logged in, the ids and an externalClick marker are saved
 * in the session and the user is sent to welcome, so that the same request can resolve its ids
 * from the session after login. For a logged-in user, the activity history, the process and
 * activity definition ids and the XPDL package are loaded, the last three inside one Shark
 * transaction. They are published with a form built by FormBuilderService for the taskhistory
 * view.
 */
package com.talrarex.struts.action;

import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.FormBuilderService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

public class ShowDetailHistoryAction extends Action 
{
	public static Logger log = Logger.getLogger(ShowDetailHistoryAction.class);
	/**
	 * Last fallback ids, set by another class that creates this action before calling execute;
	 * they are used only when the request and the session supply no ids.
	 */
	public String m_histActivityId = ""; 
	public String m_processKey = "";
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("******************************ShowDetailHistoryAction********************");
		HttpSession session = request.getSession(false);
		String histActivityId = request.getParameter("histActivityId");
    	String processKey = request.getParameter("ProcessId");

    	// Debugging mode
    	String devMode = request.getParameter("devMode");
    	
    	// Ustawienie aktywnej zakladki
        request.setAttribute("activeTab", "ShowUserViews.do");
    	
        if( histActivityId == null )
        	histActivityId = request.getParameter("activityId");
        if( processKey == null )
        	processKey = request.getParameter("ProcessId");
        
        // brak parametrow -> pobierz z sesji
        if( (histActivityId == null || processKey == null) && session != null ) {
        	histActivityId = (String)session.getAttribute("histActivityId");
        	processKey = (String)session.getAttribute("ProcessId");
        	log.debug("SESSION");
        }	
    	
		if (session != null && session.getAttribute("username") != null){
			String sExternalClick = (String) session.getAttribute("externalClick");
            // The marker shows that the saved ids belonged to a request interrupted by login. They
            // have already been copied into the local variables above, so the session keys are
            // cleared to keep them from leaking into a later request.
            if(sExternalClick != null && sExternalClick.compareToIgnoreCase("ShowDetailHistory")==0){
	            session.setAttribute("externalClick", null);
	            session.setAttribute("histActivityId", null);
	            session.setAttribute("ProcessId", null);
            }
    	
			// jesli histActivityId lub processKey nie istnieja -> pobierz z pol akcji
			if (histActivityId == null || processKey == null){
				histActivityId = m_histActivityId;
				processKey = m_processKey;
			}
			
			log.debug("histActivityId: " + histActivityId + " processKey: " + processKey);
			
			HistoryVariable activityHistory = HistoryVariable.getActivityHistory(processKey, histActivityId);
			
			FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
			
			// The definition ids and the package are read in one transaction, which is committed
			// on success. On failure, Shark's caches are emptied and the transaction is rolled
			// back before the exception is rethrown to Struts. In both cases the finally block
			// passes the transaction to ClearSharkTransaction.
			SharkTransaction sharkTransaction = Shark.getInstance().createTransaction();
			String processDefId = "";
			String activityDefId = "";
			org.enhydra.shark.xpdl.elements.Package pack = null;
	        try {
	        	AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
	        	processDefId = adminMisc.getProcessDefinitionId(sharkTransaction, processKey);
	        	activityDefId = adminMisc.getActivityDefinitionId(sharkTransaction, processKey, histActivityId);
	        	pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, processKey);
            	sharkTransaction.commit();
	        } catch (Exception e) {
	            if(sharkTransaction != null){
	        		try {
						Shark.getInstance().emptyCaches(sharkTransaction);
		        		sharkTransaction.rollback();
					} catch (TransactionException e1) {
						log.error(e1.getMessage(),e1);
					}
	            }
	            throw e;
	        } finally {
	            if(sharkTransaction != null){
	                SharkFunctions.ClearSharkTransaction(sharkTransaction);
	            }
	        }
	        
	        request.setAttribute("processId", processKey);
	        request.setAttribute("processDefId", processDefId);
	        request.setAttribute("activityId", histActivityId);
	        request.setAttribute("activityDefId", activityDefId);
	        request.setAttribute("packageId", pack.getId());
	        request.setAttribute("packageVersion", pack.getInternalVersion());
	        request.setAttribute("activityHistory", activityHistory);
	        request.setAttribute("valdadorForm", formBuilderService.buildHistory(processKey, histActivityId));
	        // Boolean.valueOf gives true only for "true" in any letter case; a missing devMode
	        // parameter gives false.
	        request.setAttribute("devMode", Boolean.valueOf(devMode));
	        request.setAttribute("auditSuccess", true);
		}else {
			// Without a session nothing can be remembered, so the user lands on welcome with no
			// way to return to this history.
			if(session != null){
				session.setAttribute("externalClick", "ShowDetailHistory");
				session.setAttribute("histActivityId", histActivityId);
				session.setAttribute("ProcessId", processKey);
			}	
			return (mapping.findForward("welcome"));
		}
		return mapping.findForward("taskhistory");
	}
}
