// Stand-in for the workflow engine's UserGroupAdministration (org.enhydra.shark.api.client.wfservice): the program's users and groups.
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class UserGroupAdministration {

    public boolean doesUserExist(String userName) {
        return SpringContext.getBean(UserFinder.class).findByUserName(userName) != null;
    }

    public boolean doesGroupExist(String groupName) {
        return !SpringContext.getBean(UserGroupFinder.class)
                .findByCriteria(DetachedCriteria.forClass(UserGroup.class).add(Restrictions.eq("name", groupName))).isEmpty();
    }

    /** The user's first and last name. */
    public String getUserRealName(String userName) {
        return SpringContext.getBean(UserFinder.class).findByUserName(userName).getFullName();
    }
}
