// Stand-in for the component library's query executor (com.valdador.cuf): runs the queries on the program's Hibernate session.
package com.valdador.cuf.sql.query;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Rows come back as maps of the declared columns (all columns when none is declared). */
@Component("cufQueryExecutor")
@Transactional
public class QueryExecutor {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Map<String, Object>> list(SelectQuery query) {
        NativeQuery<?> nativeQuery = prepare(query);
        query.getScalars().forEach((column, type) -> nativeQuery.addScalar(column, type.getHibernateType()));
        nativeQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        return (List<Map<String, Object>>) nativeQuery.list();
    }

    public int executeUpdate(DMLQuery query) {
        return prepare(query).executeUpdate();
    }

    private NativeQuery<?> prepare(DMLQuery query) {
        NativeQuery<?> nativeQuery = sessionFactory.getCurrentSession().createNativeQuery(query.getQuery());
        for (ParamValue parameter : query.getParameters()) {
            if (parameter.getValue() instanceof Collection) {
                nativeQuery.setParameterList(parameter.getName(), (Collection<?>) parameter.getValue());
            } else if (parameter.getType() == null || parameter.getType().getHibernateType() == null) {
                nativeQuery.setParameter(parameter.getName(), parameter.getValue());
            } else {
                nativeQuery.setParameter(parameter.getName(), parameter.getValue(), parameter.getType().getHibernateType());
            }
        }
        return nativeQuery;
    }
}
