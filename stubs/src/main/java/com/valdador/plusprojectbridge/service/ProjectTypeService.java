// Stand-in for the project-management bridge's project types, read from pm_mpp_projecttype.
package com.valdador.plusprojectbridge.service;

import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.projecttype.ProjectType;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class ProjectTypeService {

    /** The type of the symbol; null when there is none. */
    public ProjectType findBySymbol(String symbol) {
        List<ProjectType> types = PlusProjectBridge.getJdbcTemplate().query(
                "select id, symbol, name from pm_mpp_projecttype where symbol = ?",
                new BeanPropertyRowMapper<>(ProjectType.class), symbol);
        return types.isEmpty() ? null : types.get(0);
    }
}
