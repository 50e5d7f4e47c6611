/*
 * Holds a static page-size lookup from the user settings, and a method that collects the process
 * definitions a user takes part in from the role ids of the user's positions.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;

public class UsersManagement {

    public static int getUserDefinedPageSize(String userName) {
        return ServiceFactory.getUserSettingsService().getUserPageSize(userName);
    }

    /** Ids of the process definitions in which one of the user's positions holds a participant's role. */
    public ArrayList<String> GetAllProcessDefinitionForUser(String userName) {
        ArrayList<String> processDefinitions = new ArrayList<>();
        for (Position position : FinderFactory.getPositionFinder().findByUserName(userName, "roles")) {
            for (Role role : position.getRoles()) {
                // Only role ids with exactly three colon-separated parts count, and the middle
                // part is the definition id; for example, "pkg:proc:part" gives "proc", while
                // "admin" is skipped; contains keeps first-seen order without duplicates.
                String[] parts = role.getRoleId().split(":");
                if (parts.length == 3 && !processDefinitions.contains(parts[1])) {
                    processDefinitions.add(parts[1]);
                }
            }
        }
        return processDefinitions;
    }
}
