// Stand-in for the component library's insert/update/delete query (com.valdador.cuf): SQL with named parameters.
package com.valdador.cuf.sql.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DMLQuery {

    @Setter
    private String query;

    private final List<ParamValue> parameters = new ArrayList<>();

    public void addParameter(ParamValue parameter) {
        parameters.add(parameter);
    }
}
