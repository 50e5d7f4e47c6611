// Stand-in for the component library's SQL types (com.valdador.cuf): the types the queries bind and read.
package com.valdador.cuf.sql.query.type;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public enum SqlTypes implements SqlType {

    STRING(StandardBasicTypes.STRING),
    INTEGER(StandardBasicTypes.INTEGER),
    LONG(StandardBasicTypes.LONG),
    DOUBLE(StandardBasicTypes.DOUBLE),
    DATE(StandardBasicTypes.TIMESTAMP),
    COLLECTION(null);

    private final Type hibernateType;

    SqlTypes(Type hibernateType) {
        this.hibernateType = hibernateType;
    }

    @Override
    public Type getHibernateType() {
        return hibernateType;
    }
}
