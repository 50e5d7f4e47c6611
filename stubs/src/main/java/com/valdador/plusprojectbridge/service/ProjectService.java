// Stand-in for the project-management bridge's projects: kept in pm_mpp_project with their indexes in pm_mpp_project_index.
package com.valdador.plusprojectbridge.service;

import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.project.IndexValue;
import com.valdador.plusprojectbridge.model.project.Project;
import com.valdador.plusprojectbridge.model.project.ProjectAction;
import com.valdador.plusprojectbridge.model.project.ProjectDefinition;
import com.valdador.plusprojectbridge.model.project.UpdateProjectDefinition;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class ProjectService {

    private static final String SELECT = "select id, name, description, type_id, parent_project as parent_id, status from pm_mpp_project";

    /** The project; null when there is none. */
    public Project findById(int id) {
        List<Project> projects = find(" where id = ?", (long) id);
        return projects.isEmpty() ? null : projects.get(0);
    }

    public CountedResult<Project> findByName(String name) {
        List<Project> projects = find(" where name = ? order by id", name);
        return new CountedResult<>(projects, projects.size());
    }

    public ProjectDefinition createProjectDefinition(String name, String creator) {
        ProjectDefinition definition = new ProjectDefinition();
        definition.setName(name);
        definition.setCreator(creator);
        return definition;
    }

    public Project createProject(ProjectDefinition definition) {
        Long id = PlusProjectBridge.getJdbcTemplate().queryForObject("insert into pm_mpp_project "
                + "(name, description, type_id, parent_project, creator, status) values (?, ?, ?, ?, ?, 'NEW') returning id",
                Long.class, definition.getName(), definition.getDescription(), definition.getTypeId(),
                definition.getParentId(), definition.getCreator());
        return get(id);
    }

    public UpdateProjectDefinition updateProjectDefinition(Long id) {
        UpdateProjectDefinition definition = new UpdateProjectDefinition();
        definition.setId(id);
        definition.setDescription(get(id).getDescription());
        return definition;
    }

    /** Writes the description and sets each given index, replacing its former value. */
    public Project updateProject(UpdateProjectDefinition definition) {
        JdbcTemplate jdbc = PlusProjectBridge.getJdbcTemplate();
        jdbc.update("update pm_mpp_project set description = ? where id = ?", definition.getDescription(), definition.getId());
        for (IndexValue index : definition.getIndexes()) {
            jdbc.update("insert into pm_mpp_project_index (project_id, symbol, value) values (?, ?, ?) "
                    + "on conflict (project_id, symbol) do update set value = excluded.value", definition.getId(),
                    index.getSymbol(), index.getValue() == null ? null : String.valueOf(index.getValue()));
        }
        return get(definition.getId());
    }

    public void execute(Long id, ProjectAction action) {
        get(id);
        PlusProjectBridge.getJdbcTemplate().update("update pm_mpp_project set status = ? where id = ?", action.getStatus(), id);
    }

    private Project get(Long id) {
        List<Project> projects = find(" where id = ?", id);
        if (projects.isEmpty()) {
            throw new IllegalArgumentException("No project " + id);
        }
        return projects.get(0);
    }

    private List<Project> find(String where, Object parameter) {
        return PlusProjectBridge.getJdbcTemplate().query(SELECT + where, new BeanPropertyRowMapper<>(Project.class), parameter);
    }
}
