/*
 * Answers protection lookups with a single HQL query in the current transaction's session.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentProtectionServiceImpl implements DocumentProtectionService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public List<DocumentProtection> getDocumentProtectionForUser(String userId, Boolean isGroup, Long documentClassId) {
        // All three parameters must match, so a user's own rows exclude those stored for groups.
        // Rows come in id order. A null isGroup matches no row, because SQL equality with null is
        // never true.
        return sessionFactory.getCurrentSession().createQuery("from DocumentProtection where userId = :user"
                + " and isGroup = :group and documentClass.id = :class order by id", DocumentProtection.class)
                .setParameter("user", userId).setParameter("group", isGroup).setParameter("class", documentClassId).list();
    }
}
