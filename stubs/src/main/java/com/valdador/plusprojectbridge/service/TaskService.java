// Stand-in for the project-management bridge's tasks, kept in pm_mpp_task.
package com.valdador.plusprojectbridge.service;

import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.task.Task;
import com.valdador.plusprojectbridge.model.task.TaskAction;
import com.valdador.plusprojectbridge.model.task.TaskDefinition;
import com.valdador.plusprojectbridge.model.task.UpdateTaskDefinition;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class TaskService {

    public TaskDefinition createTaskDefinition(String name, String creator) {
        TaskDefinition definition = new TaskDefinition();
        definition.setName(name);
        definition.setCreator(creator);
        return definition;
    }

    public Task createTask(TaskDefinition definition) {
        Long id = PlusProjectBridge.getJdbcTemplate().queryForObject("insert into pm_mpp_task (name, parent_project, creator, status) "
                + "values (?, ?, ?, 'NEW') returning id", Long.class, definition.getName(), definition.getParentProjectId(),
                definition.getCreator());
        return get(id);
    }

    public UpdateTaskDefinition updateTaskDefinition(Long id) {
        Task task = get(id);
        UpdateTaskDefinition definition = new UpdateTaskDefinition();
        definition.setId(id);
        definition.setExecutorId(task.getExecutorId());
        definition.setDescription(task.getDescription());
        return definition;
    }

    public void updateTask(UpdateTaskDefinition definition) {
        get(definition.getId());
        PlusProjectBridge.getJdbcTemplate().update("update pm_mpp_task set executor_id = ?, description = ? where id = ?",
                definition.getExecutorId(), definition.getDescription(), definition.getId());
    }

    public void execute(Long id, TaskAction action) {
        get(id);
        PlusProjectBridge.getJdbcTemplate().update("update pm_mpp_task set status = ? where id = ?", action.getStatus(), id);
    }

    private Task get(Long id) {
        List<Task> tasks = PlusProjectBridge.getJdbcTemplate().query("select id, name, description, parent_project as parent_project_id, "
                + "executor_id, status from pm_mpp_task where id = ?", new BeanPropertyRowMapper<>(Task.class), id);
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("No task " + id);
        }
        return tasks.get(0);
    }
}
