/*
 * Loads document templates by name through the current transaction's Hibernate session.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentTemplateServiceImpl implements DocumentTemplateService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public DocumentTemplateTable getByName(String name) {
        // uniqueResult gives null when no template has the name and throws when several share it.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentTemplateTable where name = :name", DocumentTemplateTable.class)
                .setParameter("name", name).uniqueResult();
    }
}
