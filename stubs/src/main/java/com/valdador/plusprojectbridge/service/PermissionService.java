// Stand-in for the project-management bridge's permissions of users and groups on projects and tasks, kept in pm_mpp_permission.
package com.valdador.plusprojectbridge.service;

import com.valdador.plusprojectbridge.PlusProjectBridge;
import com.valdador.plusprojectbridge.model.permission.Permission;

public class PermissionService {

    public void addProjectPermission(Long projectId, Long userId, Long groupId, Permission permission) {
        add(projectId, null, userId, groupId, permission);
    }

    public void addTaskPermission(Long taskId, Long userId, Long groupId, Permission permission) {
        add(null, taskId, userId, groupId, permission);
    }

    private void add(Long projectId, Long taskId, Long userId, Long groupId, Permission permission) {
        PlusProjectBridge.getJdbcTemplate().update("insert into pm_mpp_permission (project_id, task_id, user_id, group_id, permission) "
                + "values (?, ?, ?, ?, ?)", projectId, taskId, userId, groupId, permission.name());
    }
}
