/*
 * Gives Hibernate access through the SessionFactory bean, which is looked up in the Spring context
 * on every call, so that context must already be started.
 */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HibernateUtil {

    public static SessionFactory getSessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    /** A new session that closes itself when the transaction the caller begins on it ends. */
    public static Session getSession() {
        return getSessionFactory().withOptions().autoClose(true).openSession();
    }
}
