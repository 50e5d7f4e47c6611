// Stand-in for the component library's select query (com.valdador.cuf): SQL with named parameters and typed result columns.
package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlType;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class SelectQuery extends DMLQuery {

    private final Map<String, SqlType> scalars = new LinkedHashMap<>();

    public void addScalar(String column, SqlType type) {
        scalars.put(column, type);
    }
}
