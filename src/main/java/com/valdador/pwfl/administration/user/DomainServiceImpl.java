/*
 * Loads domains by primary key from the current Hibernate session inside a transaction.
 */
package com.valdador.pwfl.administration.user;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("domainService")
@Transactional
public class DomainServiceImpl implements DomainService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Domain getDomain(Long id) {
        // Session.get returns null when no row has this id, and gives back an instance already in
        // the session without a new query.
        return sessionFactory.getCurrentSession().get(Domain.class, id);
    }
}
