/*
 * Serves the rights administration pages: it reads who holds each system-level right and forwards
 * to one of three views. GetSystemRightList and GetFlatSystemRightList walk the same fixed list of
 * right paths inside one Hibernate transaction. The first collects rows into a list; the second
 * gathers SystemProtectionFlat values keyed by user name. execute picks between them from the type
 * and internal parameters and also publishes the two Shark feature flags that gate the optional
 * rights.
 */
package com.talrarex.struts.action;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SystemProtectionFlat;
import com.talrarex.util.Tools;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class RightsAdminAction extends Action
{
	public static Logger log = Logger.getLogger(RightsAdminAction.class);
	
	/**
	 * One I18N per action instance supplies the labels for both readers.
	 */
	private I18N oMessage = new I18N();

    /**
     * Passes the list through Tools.AddRightsToSystemRights once per right path and keeps each
     * returned list, so the order of calls is the order in which the paths are visited.
     */
    public ArrayList GetSystemRightList(){
		ArrayList alSystemProtection = new ArrayList();
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			// All reads run in one transaction, which is committed before the list is returned.
			transaction = session.beginTransaction();
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System", oMessage.getString("System"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Admin", oMessage.getString("Administracja"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive", oMessage.getString("Archiwum"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive.DocClasses", oMessage.getString("Klasy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive.Links", oMessage.getString("Zestawy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow", oMessage.getString("Obieg_dokumentow"), alSystemProtection);
			
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.create", oMessage.getString("Tworzenie_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Tasks", oMessage.getString("Zadania"), alSystemProtection);
			//wyswietlenie praw w sekcji procesow dla roli/uzytkownika
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.view", oMessage.getString("Wyszukiwanie_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.stats", oMessage.getString("Statystyki_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Calendar", oMessage.getString("Kalendarz"), alSystemProtection);
			
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Reports", oMessage.getString("Raporty"), alSystemProtection);
			// The optional System.UserAccount and System.Views paths are read only when their
			// Shark parameters are true, matching the rows offered in AddingSystemRightsAction.
			if (SharkUtils.getSharkBooleanParam("Rights.UserAccount.Enabled", false))
			{
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.UserAccount", oMessage.getString("Konto_uzytkownika"), alSystemProtection);
			}
			alSystemProtection = Tools.AddRightsToSystemRights(session, "system.plugins", oMessage.getString("Moduly"), alSystemProtection);
			if (SharkUtils.getSharkBooleanParam("Rights.Views.Enabled", false))
			{
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Views", oMessage.getString("Widoki"), alSystemProtection);
			}
			transaction.commit();
			return alSystemProtection;
		} catch (HibernateException he) {
			// On a Hibernate failure the transaction is rolled back; a failure of the rollback
			// itself is only logged, and the original exception is rethrown to the caller.
			try {
				transaction.rollback();
			} catch (HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}
	}
    
    /**
     * Returns one SystemProtectionFlat per user name: each Tools.AddRightsToFlatSystemRights call
     * receives and returns a map keyed by user name, walked over the same paths and flags as
     * GetSystemRightList.
     */
    public ArrayList GetFlatSystemRightList()
    {
        ArrayList alSystemProtection = new ArrayList();
        HashMap hmUsers = new HashMap();
		Transaction transaction = null;

		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System",oMessage.getString("System"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Admin",oMessage.getString("Administracja"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Archive",oMessage.getString("Archiwum"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Archive.DocClasses",oMessage.getString("Klasy_dokumentow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Archive.Links",oMessage.getString("Zestawy_dokumentow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow",oMessage.getString("Obieg_dokumentow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow.Processes.create",oMessage.getString("Tworzenie_procesow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow.Tasks",oMessage.getString("Zadania"),hmUsers);
	        //wyswietlenie praw w sekcji procesow dla roli/uzytkownika
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow.Processes.view",oMessage.getString("Wyszukiwanie_procesow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow.Processes.stats",oMessage.getString("Statystyki_procesow"),hmUsers);
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Workflow.Calendar",oMessage.getString("Kalendarz"),hmUsers);
	        
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Reports",oMessage.getString("Raporty"),hmUsers);
			if (SharkUtils.getSharkBooleanParam("Rights.UserAccount.Enabled", false))
			{
			hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.UserAccount",oMessage.getString("Konto_uzytkownika"),hmUsers);
			}
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"system.plugins",oMessage.getString("Moduly"),hmUsers);
			if (SharkUtils.getSharkBooleanParam("Rights.Views.Enabled", false))
			{
	        hmUsers=Tools.AddRightsToFlatSystemRights(session,"System.Views",oMessage.getString("Widoki"),hmUsers);
			}
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}

        // The list follows HashMap key order, which is unspecified, so rows come out neither
        // sorted by name nor in the order they were added.
        Object [] aObj=hmUsers.keySet().toArray();
        for(int y=0;y< aObj.length;y++)
        {
            String sUserName=(String) aObj[y];
            SystemProtectionFlat systemProtectionFlat=(SystemProtectionFlat) hmUsers.get(sUserName);
            alSystemProtection.add(systemProtectionFlat);
        }
        return alSystemProtection;
    }

    /**
     * Publishes the two feature flags, then picks the view. type=table gives the per-right list on
     * showRightsTable; otherwise the flat list is always built and goes to showRightsFlat or
     * showRights.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
    throws BaseException
    {
    	log.debug("******************************RightsAdminAction********************");
        // Sprawdzanie czy u¿ytkownik jest zalogowany
        HttpSession session = request.getSession(false);
        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        // Koniec sprawdzania zalogowania
        Boolean showViewRights = SharkUtils.getSharkBooleanParam("Rights.Views.Enabled", false);
        // The same two flags that gate the optional paths are exposed to the forwarded page; both
        // default to false.
        request.setAttribute("showViewRights", showViewRights);
		Boolean showUserAccountRights = SharkUtils.getSharkBooleanParam("Rights.UserAccount.Enabled", false);
		request.setAttribute("showUserAccountRights", showUserAccountRights);
        ArrayList alSystemProtection = null;
        String type = request.getParameter("type");
        // compareTo is case-sensitive, so only the exact value "table" takes this branch, and it
        // returns before the flat list is read.
        if ((type != null) && (type.compareTo("table") == 0))
        {
            alSystemProtection = GetSystemRightList();
            request.setAttribute("alSystemProtection", alSystemProtection);
            return mapping.findForward("showRightsTable");
            
        }
        // Boolean.valueOf yields true only for "true" in any case, and a missing internal
        // parameter is false.
        boolean internal = Boolean.valueOf(request.getParameter("internal")).booleanValue();
        alSystemProtection = GetFlatSystemRightList();
        request.setAttribute("alSystemProtection", alSystemProtection);
        // && binds tighter than ||, so internal=true forces showRightsFlat whatever type says,
        // e.g. type=foo&internal=true; type=flat alone also does.
        if ((type != null) && (type.compareTo("flat") == 0) || (internal == true))
        {
            return mapping.findForward("showRightsFlat");
        }
        // Any other type, including none, with internal false reaches the default showRights view.
        return mapping.findForward("showRights");
    }


}
