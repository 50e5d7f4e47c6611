/*
 * Struts action that lists the searchable indexes of one document class. It requires a logged-in
 * session and takes docclassId from the request, falling back to m_sDocclassId. The request is
 * refused with an error page when the read-right check returns non-zero or throws an SQL error.
 * Otherwise it loads the indexes through IndeciesAction, translates the index names and class name
 * with I18NCustom, and publishes them with a content-search flag as request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.IndexTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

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
import org.enhydra.shark.Shark;

/**
 * 
 * Funkcja wyświetlająca indeksy wybranej klasy dokumentów do wyszukiwania w archiwum
 * 
 */
public class ShowIndexesForArchiveSearchAction extends Action {
	public static Logger log = Logger.getLogger(ShowIndexesForArchiveSearchAction.class);
	public static Logger securityLog = Logger.getLogger("Security");
	/**
	 * Read once when the class loads; Boolean.valueOf gives true only for "true" in any letter
	 * case, and a missing property counts as "false".
	 */
	final public static boolean CONTENT_SEARCH_ENABLED = Boolean.valueOf(Shark.getInstance().getProperties().getProperty("Archive.DocumentClass.Search.FullText.Enabled", "false"));
	/**
	 * Used only when the request has no docclassId parameter.
	 */
	String m_sDocclassId = null;  //identyfikator klasy

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************ShowIndexesForArchiveSearchAction********************");
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null) {
			String username = (String) session.getAttribute("username");
			I18N oMessage = new I18N(request);
			I18NCustom customi18n = new I18NCustom(request);
			String docclassId = request.getParameter("docclassId");
			
			if (docclassId == null && m_sDocclassId != null) {
				docclassId = m_sDocclassId;
			}
			try{
				//komunikat "Brak uprawnień" wyświetlany jeśli operacja czytania klasy jest chroniona
				int right = Authorization.checkRight("system.archive.docclasses."+docclassId+".read", username, false, false);
				// Any non-zero result means the right is not granted; the attempt is logged to the
				// Security logger with the user and the right name.
				if(right != 0){
					securityLog.warn("Próba dostępu do chronionej klasy dokumentów: "
									 +"użytkownik: "+username
									 +" prawo: system.archive.docclasses."+docclassId+".read");
					request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
					return mapping.findForward("showErrorMessage");
				}
			}catch(SQLException sqlException){
				// A database error during the right check is handled like a refusal.
				log.error(sqlException.getLocalizedMessage(), sqlException);
				request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
				return mapping.findForward("showErrorMessage");
			}
			
			
			IndeciesAction indeciesAction = new IndeciesAction();
			ArrayList<IndexTable> alIndecies = indeciesAction.GetIndecies(request, docclassId);
			
			//tłumaczenie nazw indeksów
			for(IndexTable itable: alIndecies){
				itable.setIndexName(customi18n.getString(itable.getIndexName()));
			}
			
			// A missing or non-numeric docclassId makes Long.valueOf throw NumberFormatException,
			// which this method does not catch.
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
			request.setAttribute("archiveName", customi18n.getString(documentClass.getName())); //nazwa archiwum/klasy dokumentów
			request.setAttribute("alIndecies", alIndecies);
			request.setAttribute("docclassId", docclassId);
			// Content search is offered only when the global switch is on and the class itself has
			// indexing enabled.
			request.setAttribute("contentSearchEnabled", CONTENT_SEARCH_ENABLED && documentClass.isIndexing()); //element menu 'Szukaj' w treści dokumentu
			return mapping.findForward("showIndeciesForDocClass");
		} else {
			// Without a session or a username attribute the request goes to "welcome".
			return mapping.findForward("welcome");
		}
	}
}
