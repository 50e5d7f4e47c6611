/*
 * Handles the form that grants one user, group or the wildcard "*" rights on a single process
 * type, named by the procTypeId request parameter. After a login check it confirms through Shark
 * user and group administration that the principal exists. It then reads the principal's four
 * general workflow process rights and adds the matching per-type right for each box ticked on
 * ProcessProtectionForm. Ticked boxes whose general check returns zero are gathered into an error
 * message instead. It ends by reloading the list through ProcessProtectionAction.GetUserRightList
 * and forwarding to showNewProcessProtections.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessProtectionForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;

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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class AddProcessProtectionAction extends Action
{

	public static Logger log = Logger.getLogger(AddProcessProtectionAction.class);
			
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
    {
        // Struts must bind a ProcessProtectionForm to this mapping; any other form type makes this
        // cast throw before the login check runs.
        ProcessProtectionForm processProtectionForm = (ProcessProtectionForm) form;

        log.debug("******************************AddProcessProtectionAction********************");


        // Sprawdzanie czy u¿ytkownik jest zalogowany
        HttpSession session = request.getSession(false);
        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        // Koniec sprawdzania zalogowania

        String procTypeId = request.getParameter("procTypeId");
        // Without a non-empty procTypeId nothing is granted and no list or message is set, but the
        // request still forwards to showNewProcessProtections.
        if ((procTypeId != null) && (procTypeId.compareToIgnoreCase("") != 0))
        {
            String isGroup = processProtectionForm.getIsGroup();
            // new Boolean(String) is true only for "true" in any letter case, so a null or any
            // other isGroup value treats the name as a user.
            boolean bGroup = new Boolean(isGroup).booleanValue();
            try
            {
                UserGroupAdministration userGroupAdministration = Shark.getInstance()
                        .getAdminInterface().getUserGroupAdministration();
                // The name must exist as a user when bGroup is false or as a group when it is
                // true; the literal "*" skips both lookups, and an exception from a lookup goes to
                // the catch below.
                if (((false == bGroup) && (userGroupAdministration
                        .doesUserExist(processProtectionForm.getUserName()))) ||
                        ((true == bGroup) &&
                                (userGroupAdministration
                                        .doesGroupExist(processProtectionForm.getUserName()))) ||
                        (processProtectionForm.getUserName().compareTo("*") == 0))
                {
                    // All four general rights are read before any per-type right is added, so
                    // every grant decision uses the principal's state as it was when the request
                    // arrived.
                    int nViewRight = Authorization.checkRight("System.Workflow.Processes.view",
                            processProtectionForm.getUserName(), bGroup, false);
                    int nCreateRight = Authorization.checkRight("System.Workflow." +
                            "Processes.create", processProtectionForm.getUserName(), bGroup, false);
                    int nDeleteRight = Authorization.checkRight("System.Workflow." +
                            "Processes.delete", processProtectionForm.getUserName(), bGroup, false);
                    int nStatsRight = Authorization.checkRight("System.Workflow." +
                            "Processes.stats", processProtectionForm.getUserName(), bGroup, false);
                    String overrideTypes = "";
                    if(processProtectionForm.getViewProcess())
                    {
                		// A non-zero result grants the general right plus "." plus procTypeId,
                		// e.g. System.Workflow.Processes.view.42 for type 42; a zero result grants
                		// nothing and records the label instead. Create, delete and stats below
                		// follow the same pattern.
                		if (nViewRight != 0)
                        {
                			Authorization.addRight("System.Workflow.Processes.view." + procTypeId, 
                					   processProtectionForm.getUserName(), bGroup);
                        }
                		else
                		{
                			overrideTypes += MessageHelper.getMessage("Podglad_procesu");
                		}
                	}
                    if(processProtectionForm.getCreateProcess())
                    {
                		if (nCreateRight != 0)
                        {
                			Authorization.addRight("System.Workflow.Processes.create." + procTypeId, 
                					   processProtectionForm.getUserName(), bGroup);
                        }
                		else
                		{
                			// Labels are joined with ", ": if view and create are both ticked and
                			// both checks return zero, overrideTypes becomes the view label, a
                			// comma, then the create label.
                			if(StringUtils.isNotEmpty(overrideTypes))
                			{
                				overrideTypes += ", ";
                			}
                			overrideTypes += MessageHelper.getMessage("Tworzenie_procesu");
                		}
                	}
                    if(processProtectionForm.getDeleteProcess())
                    {
                		if (nDeleteRight != 0)
                        {
                			Authorization.addRight("System.Workflow.Processes.delete." + procTypeId, 
                					   processProtectionForm.getUserName(), bGroup);
                        }
                		else
                		{
                			if(StringUtils.isNotEmpty(overrideTypes))
                			{
                				overrideTypes += ", ";
                			}
                			overrideTypes += MessageHelper.getMessage("Usuwanie_procesu");
                		}
                	}
                    if(processProtectionForm.getStatsProcess())
                    {
                		if (nStatsRight != 0)
                        {
                			Authorization.addRight("System.Workflow.Processes.stats." + procTypeId, 
                					   processProtectionForm.getUserName(), bGroup);
                        }
                		else
                		{
                			if(StringUtils.isNotEmpty(overrideTypes))
                			{
                				overrideTypes += ", ";
                			}
                			overrideTypes += MessageHelper.getMessage("Statystyki");
                		}
                	}
                    // Any recorded label makes the result an error: the protection.error.override
                    // text, then ". | ", the joined labels and a final period. Rights that passed
                    // their check stay granted.
                    if(StringUtils.isNotEmpty(overrideTypes))
                    {
                    	request.setAttribute("messageType", "error");
            			request.setAttribute("message", MessageHelper.getMessage("protection.error.override") + ". | " + overrideTypes + ".");
                    }
                    // auditSuccess is set whenever the principal was found, including when some
                    // ticked rights were refused.
                    request.setAttribute("auditSuccess", true);
                }
                else
                {
                    request.setAttribute("messageType", "error");
                    request.setAttribute("message", MessageHelper.getMessage(bGroup ? "Grupa_nie_istnieje" : "Uzytkownik_nie_istnieje",
                            processProtectionForm.getUserName()));
                }
            }
            catch (Exception be)
            {
                // The exception text becomes the message shown to the user, which also keeps the
                // success message below from replacing it.
                log.error(be.getMessage(), be);
                request.setAttribute("messageType", "error");
                request.setAttribute("message", be.toString());
            }

            String processPackageId = request.getParameter("processPackageId");
            request.setAttribute("processPackageId", processPackageId);

            // Wyciagnij nowa liste i przeslij do jsp'a
            ProcessProtectionAction processProtectionAction = new ProcessProtectionAction();
            // The list is rebuilt after the grants, so the page shows the rights as they now
            // stand.
            ArrayList alProcessProtection = processProtectionAction.GetUserRightList(procTypeId);
            request.setAttribute("alProcessProtection", alProcessProtection);
            
            // Success is reported only when no earlier step stored a message, so error and
            // override texts are never overwritten.
            if (request.getAttribute("message") == null) {
                request.setAttribute("message", MessageHelper.getMessage("Dodano_uprawnienie"));
                request.setAttribute("messageType", "success");
            }
        }

        return mapping.findForward("showNewProcessProtections");
    }
}
