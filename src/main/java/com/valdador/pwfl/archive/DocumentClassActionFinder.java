/*
 * Runs caller-supplied Hibernate criteria for DocumentClassAction in the current session.
 */
package com.valdador.pwfl.archive;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class DocumentClassActionFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The first action that matches the criteria, or null. */
    public DocumentClassAction findOne(DetachedCriteria criteria) {
        // setMaxResults(1) stops uniqueResult from throwing when several rows match. The cast
        // expects criteria built for DocumentClassAction.
        return (DocumentClassAction) criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).setMaxResults(1).uniqueResult();
    }
}
