/*
 * Removes all four per-type process rights (view, create, delete, stats) that one user or group
 * holds on a process type. It then refreshes that type's protection list and shows it with a
 * success message. Parameters are read straight from the request rather than from a form.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteProcessProtectionAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
    {
        // Sprawdzanie czy u¿ytkownik jest zalogowany
        HttpSession session = request.getSession(false);
        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        // Koniec sprawdzania zalogowania

        String procTypeId = request.getParameter("procTypeId");
        String userId = request.getParameter("userId");

        // The userId parameter is decoded with Tools.decodeJavaUTF8String before it is used in any
        // right path or lookup.
        userId = Tools.decodeJavaUTF8String(userId);
        String isGroup = request.getParameter("isGroup");
        boolean bGroup = new Boolean(isGroup).booleanValue();

        // All four rights are removed whatever was actually granted; each path is the general
        // right plus "." plus procTypeId.
        Authorization
            .deleteRight("System.Workflow.Processes.view." + procTypeId, userId, bGroup);
        Authorization
            .deleteRight("System.Workflow.Processes.create." + procTypeId, userId, bGroup);
        Authorization
            .deleteRight("System.Workflow.Processes.delete." + procTypeId, userId, bGroup);
        Authorization
            .deleteRight("System.Workflow.Processes.stats." + procTypeId, userId, bGroup);

        // clearRightsTree runs only after all four deletions, for the same userId.
        Authorization.clearRightsTree(userId);

        // Wyciagnij nowa liste i przeslij do jsp'a
        ProcessProtectionAction processProtectionAction = new ProcessProtectionAction();
        ArrayList alProcessProtection = processProtectionAction.GetUserRightList(procTypeId);

        request.setAttribute("alProcessProtection", alProcessProtection);

        // The success message and auditSuccess are set unconditionally, since nothing in this
        // method reports a failure.
        request.setAttribute("auditSuccess", true);
        request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
        request.setAttribute("messageType", "success");

        return mapping.findForward("showNewProcessProtections");
    }
}
