/*
 * Starts a fresh advanced search for a stored user search view, chosen by the numeric viewId
 * parameter. It clears the search state that other actions keep in the session, loads the view
 * definition, publishes its display flags, name and description, and then hands the same request
 * to a new SearchAdvanceUserViewAction primed with the view id, returning that action's forward.
 * Any failure, including one inside the delegated action, ends on the showErrorMessage forward
 * with a localized message. That message names the view whenever the view had already been loaded.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Used to create new search from Process views results.
 */
public class SearchViewFromUserViewAction extends Action {
    public static Logger log = Logger.getLogger(SearchViewFromUserViewAction.class);
   
    /**
     * Sends the user to welcome when there is no session or no username in it. Otherwise it
     * returns the delegate's forward, or showErrorMessage on any exception.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************SearchViewFromUserViewAction********************");

        I18N oMessage = new I18N(request);
        I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());

        String viewId = request.getParameter("viewId");
        
        UserSearchViewTable usvt = null;
        
        // Ustawienie aktywnej zakladki
        request.setAttribute("activeTab","ShowUserViews.do");
        try{
            HttpSession session = request.getSession(false);
            if(session == null || session.getAttribute("username") == null){
                return (mapping.findForward("welcome"));
            }           
            
            // viewId must be numeric
            try {
                // The value is parsed only to reject a missing or non-numeric id:
                // Long.parseLong(null) also throws NumberFormatException, so a missing id takes
                // the error path with the text "null".
                Long.parseLong(viewId);
            } catch (NumberFormatException nfe) {
                throw new Exception("viewId is not a number: " + viewId);
            }
            //session and attributes used in other actions executed later
            session.setAttribute("m_bFilterSearch", null);
            session.setAttribute("filterVariableListForm", null);
            session.setAttribute("iOffset", null);
            session.setAttribute("iSortOrderType", null);
            session.setAttribute("sSortColumnName", null);
            session.setAttribute("advanceSearchBean", null);
            session.setAttribute("viewName",null);
            
            //create SearchAdvanceUserViewAction and fill required data
            SearchAdvanceUserViewAction 
                searchAdvanceUserViewAction = new SearchAdvanceUserViewAction();
            // The delegate reads its view from this field rather than from the request.
            searchAdvanceUserViewAction.m_sViewId = viewId;
            
            DBManagement dbm = new DBManagement();
            usvt = dbm.getUserSearchView(viewId);
                        
            if(usvt != null){
            	 String sShowForm = usvt.getShowFormOnResult();
            	
            	 // Only the text "true", in any letter case, turns the flag on; a null or any
            	 // other value gives "FALSE".
            	 if(sShowForm != null && sShowForm.compareToIgnoreCase("true") == 0){
            		request.setAttribute("showForm", "TRUE");
            	 }else {
            		request.setAttribute("showForm", "FALSE");
            	 }
            
            	String sShowSearchResultOnResult = usvt.getShowSearchResultOnResult();
            	if(sShowSearchResultOnResult != null && sShowSearchResultOnResult.compareToIgnoreCase("true") == 0){
            		request.setAttribute("showSearchResultOnResult", "TRUE");
            	}else {
                	request.setAttribute("showSearchResultOnResult", "FALSE");
                }
            
            request.setAttribute("viewId", usvt.getId().toString());
            // The name and description are stored as keys and translated through the custom bundle
            // before display.
            request.setAttribute("viewName", i18nCustom.getString(usvt.getViewName()));
            request.setAttribute("viewDescription", i18nCustom.getString(usvt.getViewDescr()));
			request.setAttribute("auditSuccess", true);
			
			//make a request using prepared SearchAdvanceUserViewAction parameters
			return (searchAdvanceUserViewAction.execute(mapping, form, request, response));
            }
            // This branch is reached only when the first lookup returned null. It repeats the
            // lookup for a non-empty id, and if that still finds nothing, the exception below
            // produces the error page.
            if (usvt == null && !Tools.isNullOrEmpty(viewId))
			{
				usvt = dbm.getUserSearchView(viewId);
			}
           
            if (usvt != null)
            {
                request.setAttribute("showFormOnResult", usvt.getShowFormOnResult());
            }
            else
            {
                throw new Exception("view not found: " + viewId);
            }
         
        } catch(Exception e){
        	 log.debug("Exception:" + e.getLocalizedMessage());
            // With the view loaded, the message includes its untranslated view name so that the
            // user knows which definition to correct; otherwise a generic text is used.
            if (usvt != null)
            request.setAttribute("message", "" + 
            						oMessage.getString("Blad_w_definicji_widoku_uzytkownika") +  
            						". " +
            						oMessage.getString("Popraw_widok")+ 
            						" " +
            						usvt.getViewName() + 
            						" " +
            						oMessage.getString("lub_skontaktuj_sie_z_administratorem") + 
            						"");
            else
                request.setAttribute("message", "" + 
										oMessage.getString("Blad_w_definicji_widoku_uzytkownika") +  
										". " +
										oMessage.getString("Popraw_ten_widok_lub_skontaktuj_sie_z_administratorem")+ 
										"");
            return (mapping.findForward("showErrorMessage"));
        }
        // A null forward tells Struts not to forward anywhere; this is reached only if the second
        // lookup found the view.
        return (null);
    }
}
