/*
 * Reads DocumentClassIndex rows through the current session.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class DocumentClassIndexFinder {

    @Autowired
    private SessionFactory sessionFactory;

    public List<DocumentClassIndex> findByDocumentClass(Long documentClassId) {
        // Rows come back in ascending id order, so repeated calls list a class's indexes the same
        // way.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentClassIndex where documentClass.id = :id order by id", DocumentClassIndex.class)
                .setParameter("id", documentClassId).list();
    }

    public DocumentClassIndex findById(Long id) {
        // Returns null when no index has this id.
        return sessionFactory.getCurrentSession().get(DocumentClassIndex.class, id);
    }
}
