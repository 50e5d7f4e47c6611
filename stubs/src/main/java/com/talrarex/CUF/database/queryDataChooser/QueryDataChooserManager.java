// Stand-in for the component library's stored-query reader (com.talrarex.CUF): rows of pm_querydatachooser by name.
package com.talrarex.CUF.database.queryDataChooser;

import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class QueryDataChooserManager {

    public static List<QueryDataChooser> getQueryDataChooserForName(String name) {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class)).query(
                "select * from pm_querydatachooser where name = ? order by id", new BeanPropertyRowMapper<>(QueryDataChooser.class), name);
    }
}
