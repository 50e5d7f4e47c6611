// Stand-in for the component library's external database configuration reader (com.talrarex.CUF): rows of pm_externaldbconf by name.
package com.talrarex.CUF.database.externalDBConf;

import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class ExternalDBConfManager {

    public static List<ExternalDBConf> getExternalDBConfForName(String name) {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class)).query(
                "select * from pm_externaldbconf where name = ? order by id", new BeanPropertyRowMapper<>(ExternalDBConf.class), name);
    }
}
