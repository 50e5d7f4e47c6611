/*
 * Hibernate-backed redirection service. Both methods select a user's rules by joining to the
 * source user and matching its userName.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityRedirectionService")
@Transactional
public class ActivityRedirectionServiceImpl extends HibernateEditableDao<ActivityRedirection, Long> implements ActivityRedirectionService {

    @Override
    public List<ActivityRedirection> getRedirections(String userName) {
        // Target users and groups are named in the fetch list, so the rules come back with their
        // targets.
        return findByCriteria(fetch(DetachedCriteria.forClass(ActivityRedirection.class), "targetUsers", "targetGroups")
                .createAlias("sourceUser", "source").add(Restrictions.eq("source.userName", userName)));
    }

    @Override
    public void updateActivityRedirections(List<ActivityRedirection> redirections, String userName) {
        // Deletes every current rule of the user before saving the new ones, all in one
        // transaction; an empty list only clears them. The userName only picks what is deleted:
        // the saved rules keep whatever source user they carry.
        findByCriteria(DetachedCriteria.forClass(ActivityRedirection.class).createAlias("sourceUser", "source")
                .add(Restrictions.eq("source.userName", userName))).forEach(this::delete);
        redirections.forEach(this::save);
    }
}
