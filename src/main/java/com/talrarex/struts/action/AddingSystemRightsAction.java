/*
 * Builds the fixed catalogue of system-level rights for the add-system-rights page and forwards it
 * to showAddingSystemRights as the mainRights attribute. Each row is a MainRightsTable whose
 * labels come from an I18N bound to the current request. The catalogue covers the same right paths
 * that RightsAdminAction.GetSystemRightList reads, gated by the same two Shark boolean parameters.
 * The two lists therefore only stay aligned if both are changed together.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.util.MainRightsTable;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingSystemRightsAction extends Action
{

	public static Logger log = Logger.getLogger(AddingSystemRightsAction.class);
		
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
    {
    	
    	log.debug("******************************AddingSystemRightsAction********************");
    	
        // Labels are resolved through an I18N built from this request, unlike RightsAdminAction,
        // which builds its I18N with no arguments.
        I18N oMessage = new I18N(request);
        // Sprawdzanie czy u¿ytkownik jest zalogowany
        HttpSession session = request.getSession(false);
        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        // Koniec sprawdzania zalogowania
        ArrayList alMainRightsList = new ArrayList();
        MainRightsTable mainRight;
        // Arguments are the dotted right path, its depth as level1 to level3, then display
        // strings. The fourth is the label prefixed with spaces and "|__" on nested rows, and the
        // seventh a plain localized label. The remaining ones are empty here.
        mainRight = new MainRightsTable("System", "level1", "",
                                        oMessage.getString("System"), "", "", oMessage.getString("System_Plus_Workflow"));
        alMainRightsList.add(mainRight);
        // Rows are listed parent before child, and nesting shows both in the level string and in
        // the path prefix, e.g. System.Archive.Links comes after and under System.Archive.
        mainRight = new MainRightsTable("System.Admin", "level2", "", "|__" +
                                        oMessage.getString("Administracja") + "", "", "",
                                        oMessage.getString("Administracja"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Archive", "level2", "", "|__" +
                                        oMessage.getString("Archiwum") + "", "", "", oMessage.getString("Archiwum_dokumentow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Archive.DocClasses", "level3", "", "    |__" +
                                        oMessage.getString("Klasy_dokumentow") + "", "", "", oMessage.getString("Klasy_dokumentow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Archive.Links", "level3", "", "    |__" +
                                        oMessage.getString("Zestawy_dokumentow") + "", "", "",
                                        oMessage.getString("Zestawy_dokumentow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Workflow", "level2", "", "  |__" +
                                        oMessage.getString("Obieg_dokumentow") + "", "", "",
                                        oMessage.getString("Obieg_dokumentow"));
        alMainRightsList.add(mainRight);
        // System.Workflow.Processes.create, .view and .stats are the general rights that
        // AddProcessProtectionAction checks before granting their per-process-type forms.
        mainRight = new MainRightsTable("System.Workflow.Processes.create", "level3",
                                        "", "    |__" + oMessage.getString("Tworzenie_procesow") + "",
                                        "", "", oMessage.getString("Tworzenie_procesow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Workflow.Tasks", "level3",
                                        "", "    |__" + oMessage.getString("Zadania") + "",
                                        "", "", oMessage.getString("Zadania"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Workflow.Calendar", "level3",
                "", "    |__" + oMessage.getString("Kalendarz") + "",
                "", "", oMessage.getString("Kalendarz"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Workflow.Processes.view", "level3",
                                        "", "    |__" + oMessage.getString("Wyszukiwanie_procesow") +
                                        "", "", "", oMessage.getString("Wyszukiwanie_procesow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Workflow.Processes.stats", "level3",
                                        "", "    |__" + oMessage.getString("Statystyki_procesow") +
                                        "", "", "", oMessage.getString("Statystyki_procesow"));
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable("System.Reports", "level2", "", "  |__" +
                                        oMessage.getString("Raporty") + "", "", "", oMessage.getString("Raporty"));
        alMainRightsList.add(mainRight);
		// Rights.UserAccount.Enabled defaults to false, so the System.UserAccount row appears only
		// when that Shark parameter is true.
		if (SharkUtils.getSharkBooleanParam("Rights.UserAccount.Enabled", false))
		{
		    mainRight = new MainRightsTable("System.UserAccount", "level2", "", "  |__" +
		                                    oMessage.getString("Konto_uzytkownika") + "", "", "", oMessage.getString("Konto_uzytkownika"));
		    alMainRightsList.add(mainRight);
		}
        // RightsAdminAction reads this path with the same lower-case spelling.
        mainRight = new MainRightsTable("system.plugins", "level2", "", "  |__" +
                                        oMessage.getString("Moduly") + "", "", "", oMessage.getString("Moduly"));
        alMainRightsList.add(mainRight);
		// System.Views follows the same default-false rule, driven by Rights.Views.Enabled.
		if (SharkUtils.getSharkBooleanParam("Rights.Views.Enabled", false))
		{
		    mainRight = new MainRightsTable("System.Views", "level2", "", "  |__" +
		    								oMessage.getString("Widoki") + "", "", "", oMessage.getString("Widoki"));
		    alMainRightsList.add(mainRight);
		}

        // The list goes on the request rather than the session, so it is rebuilt on every call.
        request.setAttribute("mainRights", alMainRightsList);

        return mapping.findForward("showAddingSystemRights");
    }
}
