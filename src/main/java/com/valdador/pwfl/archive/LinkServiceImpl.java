/*
 * Loads a link by primary key in the current transaction's session, giving null when no row has
 * that id.
 */
package com.valdador.pwfl.archive;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LinkServiceImpl implements LinkService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Link getLink(Long id) {
        return sessionFactory.getCurrentSession().get(Link.class, id);
    }
}
