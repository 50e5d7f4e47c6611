// Stand-in for the component library's SQL parameter/column type (com.valdador.cuf): the Hibernate type it binds with.
package com.valdador.cuf.sql.query.type;

import org.hibernate.type.Type;

public interface SqlType {

    /** The Hibernate type of the values, or null for a collection bound as a list. */
    Type getHibernateType();
}
