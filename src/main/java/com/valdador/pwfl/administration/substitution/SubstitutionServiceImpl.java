/*
 * Answers substitution lookups with HQL on the current Hibernate session of the surrounding
 * transaction.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("substitutionService")
@Transactional
public class SubstitutionServiceImpl implements SubstitutionService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public List<Substitution> getSubstitutionsForSubstituted(String userName) {
        // The path s.substituted.userName joins to the substituted user, so only rows whose
        // substituted login matches come back; an unknown name gives an empty list.
        return sessionFactory.getCurrentSession()
                .createQuery("from Substitution s where s.substituted.userName = :userName", Substitution.class)
                .setParameter("userName", userName).list();
    }
}
