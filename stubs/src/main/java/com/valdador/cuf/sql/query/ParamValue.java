// Stand-in for the component library's named query parameter (com.valdador.cuf): name, value and SQL type.
package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ParamValue {

    private final String name;

    private final Object value;

    private final SqlType type;
}
