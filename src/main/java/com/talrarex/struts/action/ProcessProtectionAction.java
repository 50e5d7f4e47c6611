/*
 * Builds the rights rows for one process definition: it names the four rights of that definition,
 * asks DBManagement who holds any of them, checks each holder through Authorization, and keeps
 * only holders granted at least one right.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcessProtection;

import java.util.ArrayList;

import org.apache.struts.action.Action;

/** The rights of users and groups on a process definition. */
public class ProcessProtectionAction extends Action {

    private static final String[] RIGHTS = {"view", "create", "delete", "stats"};

    /**
     * A row for each user and group holding one of the rights on the definition; global when none of them is held
     * on the definition itself.
     */
    public ArrayList<ProcessProtection> GetUserRightList(String procTypeId) {
        // Example: procTypeId "7" gives "System.Workflow.Processes.view.7" through
        // "System.Workflow.Processes.stats.7"; the order of RIGHTS fixes which slot of granted
        // maps to view, create, delete and stats.
        String[] rightNames = new String[RIGHTS.length];
        for (int i = 0; i < RIGHTS.length; i++) {
            rightNames[i] = "System.Workflow.Processes." + RIGHTS[i] + "." + procTypeId;
        }
        ArrayList<ProcessProtection> rows = new ArrayList<>();
        for (Object[] holder : new DBManagement().GetRightHolders(rightNames)) {
            String userName = (String) holder[0];
            boolean isGroup = (Boolean) holder[1];
            boolean[] granted = new boolean[RIGHTS.length];
            boolean any = false;
            for (int i = 0; i < RIGHTS.length; i++) {
                // Checks the holder alone, without its groups; CheckRight answers 0 when granted,
                // and a broader name such as "System.Workflow.Processes.view" also counts under
                // Authorization's part-by-part matching.
                granted[i] = Authorization.CheckRight(rightNames[i], userName, isGroup, false) == 0;
                any |= granted[i];
            }
            if (any) {
                // The group flag is passed as the text "true" or "false", and the last argument is
                // the holder's third value negated.
                rows.add(new ProcessProtection(userName, String.valueOf(isGroup), procTypeId, granted[0], granted[1], granted[2],
                        granted[3], !(Boolean) holder[2]));
            }
        }
        return rows;
    }
}
